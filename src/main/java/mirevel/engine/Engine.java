/*
 * Reads the XML config, registers a BaseDataSource in Context for each datasource element, then a
 * shared DBUtil and SqlRunnerFactory under the default name, and finally hands the root element to
 * a new PluginLoader. Registration has to come first because InjectorProvider, which modules
 * receive, looks instances up in Context. Calling start again replaces the earlier registrations.
 */
package mirevel.engine;

import java.io.File;

import javax.sql.DataSource;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import mirevel.context.Context;
import mirevel.core.module.PluginLoader;
import mirevel.db.DBUtil;
import mirevel.db.SqlRunnerFactory;

/**
 * 启动: 按配置文件注册数据源, DBUtil 和 SqlRunnerFactory, 再加载模块.
 */
public class Engine {

    public static void start( File config ) throws Exception {
        Element root = new SAXReader().read( config ).getRootElement();
        for ( Element datasource : root.elements( "datasource" ) ) {
            // A datasource without a name is the default one.
            Context.register( DataSource.class, datasource.attributeValue( "name" ),
                    new BaseDataSource( datasource.attributeValue( "url" ), datasource.attributeValue( "user" ),
                            datasource.attributeValue( "password" ), datasource.attributeValue( "driver" ) ) );
        }
        Context.register( DBUtil.class, null, new DBUtil() );
        Context.register( SqlRunnerFactory.class, null, new SqlRunnerFactory() );
        new PluginLoader().load( root );
    }

    public static void main( String[] args ) throws Exception {
        // The first argument is the config file path.
        start( new File( args[0] ) );
    }

}
