/*
 * Static entry point for database work that keeps no state of its own. Most methods fetch the
 * DBUtil held by Context on every call and pass their arguments through unchanged. Queries,
 * updates, commits and rollbacks for the default datasource therefore all act on whatever that
 * shared DBUtil holds. Methods that take a datasource name go through the SqlRunnerFactory in
 * Context instead: they resolve a SqlRunner by name, then either run an update through the factory
 * or take the runner's connection to commit or roll back. A DBUtil or SqlRunnerFactory must be
 * registered in Context before the matching methods are called.
 */
package mirevel.engine.context;

import com.google.common.base.Preconditions;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;

import org.apache.ibatis.jdbc.SqlRunner;
import org.dom4j.Element;

import mirevel.context.Context;
import mirevel.db.DBUtil;
import mirevel.db.ResultSetIterator;
import mirevel.db.SqlRunnerFactory;
import mirevel.db.TdResultSet;

/**
 * 数据库操作时用到的方法.
 */
@SuppressWarnings("rawtypes")
public class DB {

    /**
     * What gets released is decided by DBUtil.close(); nothing is tracked in this class.
     */
    public static void close() {
        dbUtil().close();
    }

    /**
     * 关闭statement和resultSet
     */
    public static void close(Statement statement, ResultSet resultSet) {
        dbUtil().close( statement, resultSet );
    }

    /**
     * Manually commits for the default datasource.
     */
    public static void commit() throws SQLException {
        dbUtil().commit();
    }

    /**
     * Manually commits for the provided datasource.
     */
    public static void commit( String aDatasourceName ) throws SQLException {
        // The runner is resolved by name first, and the factory then maps it to its connection, so
        // only that datasource's connection is committed and the default one is untouched.
        SqlRunner sqlRunner = sqlRunner( aDatasourceName );
        sqlRunnerFactory().getConnection( sqlRunner ).commit();
    }

    /**
     * 执行查询，返回含有一系列 HashMap的List
     */
    public static List execQuery( String sql, int maxRows ) throws SQLException {
        return dbUtil().execQuery( sql, maxRows );
    }

    /**
     * 执行查询，返回含有一系列 HashMap的List
     */
    public static List execQuery( String sql, List params ) throws SQLException {
        return dbUtil().execQuery( sql, params );
    }

    /**
     * 执行查询，返回含有一系列 HashMap的List
     */
    public static List execQuery( String sql, String ... params ) throws SQLException {
        // A call such as execQuery("select 1") binds to the one-argument overload below, because
        // Java chooses fixed-arity methods before varargs, so this overload runs only when at
        // least one parameter is given.
        return dbUtil().execQuery( sql, params );
    }

    /**
     * 执行查询，返回含有一系列 HashMap的List
     */
    public static List execQuery( String sql ) throws SQLException {
        return dbUtil().execQuery( sql );
    }

    /**
     * Unlike execQuery, rows come back as dom4j Elements from ResultSetIterator, which reads the
     * default DBUtil connection.
     */
    public static Iterable<Element> execQueryIterator( String sql ) throws SQLException {
        return ResultSetIterator.queryIterator( dbUtil().getConnection(), sql );
    }

    /**
     * 执行查询, 返回带有metaData的resultSet
     */
    public static TdResultSet execQuerySQL( String sql, List params ) throws SQLException {
        return dbUtil().execQuerySQL( sql, params );
    }

    /**
     * 执行查询, 返回带有metaData的resultSet.
     */
    public static TdResultSet execQuerySQL( String sql, String[] params ) throws SQLException {
        // This takes a plain array, not varargs, so callers must build the String[] themselves.
        return dbUtil().execQuerySQL( sql, params );
    }

    /**
     * 执行查询, 返回带有metaData的resultSet.
     */
    public static TdResultSet execQuerySQL( String sql ) throws SQLException {
        return dbUtil().execQuerySQL( sql );
    }

    public static int execUpdate( String sql, List params ) throws SQLException {
        return dbUtil().execUpdate( sql, params );
    }

    /**
     * 执行非查询语句，如"delete", "insert" 或 "update" 返回受影响记录行数
     */
    public static int execUpdate( String sql ) throws SQLException {
        return dbUtil().execUpdate( sql );
    }

    /**
     * 执行非查询语句，如"delete", "insert" 或 "update" 返回受影响记录行数
     */
    public static int execUpdate( String sql, String ... params ) throws SQLException {
        return dbUtil().execUpdate( sql, params );
    }

    /**
     * The update goes to the named datasource with an empty Object array, so no bind values are
     * supplied for any placeholder in sql.
     */
    public static int execUpdateForDataSource( String aDatasourceName, String sql ) throws SQLException {
        SqlRunnerFactory sqlRunnerFactory = sqlRunnerFactory();
        SqlRunner sqlRunner = sqlRunnerFactory.getSqlRunner( aDatasourceName );
        return sqlRunnerFactory.update( sqlRunner, sql, new Object[0] );
    }

    private static SqlRunner sqlRunner( String aDatasourceName ) throws SQLException {
        return sqlRunnerFactory().getSqlRunner( aDatasourceName );
    }

    /**
     * Looked up again on each call rather than cached, so later calls use whichever factory
     * Context holds at that time.
     */
    private static SqlRunnerFactory sqlRunnerFactory() {
        return Context.getInstance( SqlRunnerFactory.class );
    }

    /**
     * This is the DBUtil's connection for the default datasource, which execQueryIterator also
     * reads from.
     */
    public static Connection getConnection() throws SQLException {
        return dbUtil().getConnection();
    }

    /**
     * 建立返回TableMetaData
     */
    public static HashMap getTableMetaData( String strTableName, Connection conn ) throws SQLException {
        return dbUtil().getTableMetaData( strTableName, conn );
    }

    public static HashMap getTableMetaData( String strTableName ) throws SQLException {
        return dbUtil().getTableMetaData( strTableName );
    }

    /**
     * 执行查询，返回含有一系列 HashMap 的List
     */
    public static List internal_execQuery( String sql, int maxRows ) throws SQLException {
        return dbUtil().internal_execQuery( sql, maxRows );
    }

    /**
     * 执行查询，返回含有一系列 HashMap 的List
     */
    public static List internal_execQuery( String sql ) throws SQLException {
        return dbUtil().internal_execQuery( sql );
    }

    /**
     * 执行查询, 返回带有metaData的resultSet.
     */
    public static TdResultSet internal_execQuerySQL( String strSQL ) throws SQLException {
        return dbUtil().internal_execQuerySQL( strSQL );
    }

    /**
     * 执行非查询语句，如"delete", "insert" 或 "update" 返回受影响记录行数
     */
    public static int internal_execUpdate( String sql ) throws SQLException {
        return dbUtil().internal_execUpdate( sql );
    }

    /**
     * 读取一条记录返回, 参数是完整SQL语句
     */
    public static HashMap internal_readRecord( String sql ) throws SQLException {
        return dbUtil().internal_readRecord( sql );
    }

    /**
     * 读取一条记录返回
     */
    public static HashMap readRecord( String sql, List params ) throws SQLException {
        // A List argument selects this overload; individual Strings, or none at all, go to the
        // varargs version below, since there is no one-argument readRecord.
        return dbUtil().readRecord( sql, params );
    }

    /**
     * 读取一条记录返回
     */
    public static HashMap readRecord( String sql, String ... params ) throws SQLException {
        return dbUtil().readRecord( sql, params );
    }

    /**
     * Manually rollback a transaction for the default datasource.
     */
    public static void rollback() throws SQLException {
        dbUtil().rollback();
    }

    /**
     * Manually rollback a transaction for the provided datasource.
     */
    public static void rollback( String aDatasourceName ) throws SQLException {
        // This mirrors commit(String): it rolls back only the connection behind the named runner.
        SqlRunner sqlRunner = sqlRunner( aDatasourceName );
        sqlRunnerFactory().getConnection( sqlRunner ).rollback();
    }

    /**
     * checkNotNull throws a NullPointerException with this message when Context has no DBUtil.
     * Every default-datasource method therefore fails here with a clear cause, instead of on a
     * null reference deeper inside.
     */
    private static DBUtil dbUtil() {
        return Preconditions.checkNotNull( Context.getInstance( DBUtil.class ), "Context中没有DBUtil!!!" );
    }

}
