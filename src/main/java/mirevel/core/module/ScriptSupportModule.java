/*
 * Registers a "create" list extension whose entries each carry a table name and a SQL script.
 * After configuration injection, it runs each entry's script against the injected DataSource,
 * skipping tables that already exist. Both runners share one connection, which is closed once all
 * entries are processed or one fails.
 */
package mirevel.core.module;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.ibatis.jdbc.ScriptRunner;
import org.apache.ibatis.jdbc.SqlRunner;

import mirevel.annotations.Attr;
import mirevel.annotations.Text;
import mirevel.dsl.injector.AfterConfigInjector;
import mirevel.dsl.injector.InjectorProvider;
import mirevel.engine.context.Log;
import mirevel.extention.ExtentionPoints;
import mirevel.extention.ExtentionPoints.DefineExtentionPoint;

/**
 * 脚本加载支持
 */
public class ScriptSupportModule {
	@DefineExtentionPoint
	public void configPluginLoader(PluginLoader pluginLoader) {
		pluginLoader.defineListExtention("create", TableDefinition.class);
	}

	@AfterConfigInjector
	public void createTable(ExtentionPoints extentionPoints,
			InjectorProvider provider) throws SQLException {
		List<TableDefinition> createDefinitions = extentionPoints
				.getExtention("create");

		// Returning here avoids opening a connection when no definitions were contributed.
		if (createDefinitions == null || createDefinitions.size() == 0) {
			return;
		}

		Connection con = provider.getInstance(DataSource.class).getConnection();
		ScriptRunner scriptRunner = new ScriptRunner(con);
		// The whole script goes to the driver as one statement. A failing script throws, which
		// stops the remaining definitions, but the finally block still closes the connection.
		scriptRunner.setSendFullScript(true);
		scriptRunner.setStopOnError(true);
		SqlRunner sqlRunner = new SqlRunner(con);

		try {
			for (TableDefinition tableDefinition : createDefinitions) {
				createTable(sqlRunner, scriptRunner, tableDefinition);
			}
		} finally {
			// This closes the single connection that sqlRunner also uses.
			scriptRunner.closeConnection();
		}
	}

	boolean tableExists(SqlRunner sqlRunner, String table) throws SQLException {
		// The existence check reads the SYSIBM.SYSTABLES catalog with the name upper-cased, so
		// "orders" is looked up as "ORDERS".
		List<Map<String, Object>> rows = sqlRunner.selectAll(
				"SELECT NAME FROM SYSIBM.SYSTABLES WHERE NAME=?",
				table.toUpperCase());

		if (rows.size() > 0) {
			return true;
		}

		return false;
	}

	void createTable(SqlRunner sqlRunner, ScriptRunner scriptRunner,
			TableDefinition tableDefinition) throws SQLException {
		Log.info("create table " + tableDefinition.tableName);
		// Skipping existing tables lets this run on every startup without failing on a second
		// create.
		if (tableExists(sqlRunner, tableDefinition.tableName)) {
			Log.info(tableDefinition.tableName + "表已存在，不需要创建!");
			return;
		}

		String script = tableDefinition.script;
		Log.info(script);
		scriptRunner.runScript(new StringReader(script));
	}

	/**
	 * Filled from each "create" entry: tableName from its table attribute, script from its text.
	 */
	static class TableDefinition {
		@Attr("table")
		String tableName;
		@Text
		String script;
	}
}
