/*
 * Lazily opens one MyBatis SqlRunner per data source, for the default one and for each name, each
 * on its own connection with autocommit off, and caches it for reuse. A map from each runner to
 * its connection lets callers reach that connection, for example to commit. close() closes every
 * runner's connection and forgets them, so the next request opens new connections.
 */
package mirevel.db;

import com.google.common.collect.Maps;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.ibatis.jdbc.SqlRunner;

import mirevel.context.Context;
import mirevel.engine.context.Log;

public class SqlRunnerFactory implements Closeable {

	private final static String UNIQUE_VIOLATION_STATE = "23505";

	private SqlRunner sqlRunner;

	private Map<String, SqlRunner> runnersByName = Maps.newHashMap();

	private Map<SqlRunner, Connection> connections = Maps.newHashMap();

	public SqlRunnerFactory(){ }


	public SqlRunner getSqlRunner() throws SQLException{
		if(sqlRunner == null){
			// The default data source is looked up in Context by type only, while the named
			// variant looks it up by type and name.
			DataSource dataSource = Context.getInstance(DataSource.class);
			Connection conn = dataSource.getConnection();
			// Autocommit is off, so nothing persists until a commit through getConnection(sqlRunner).
			conn.setAutoCommit(false);
			sqlRunner = new SqlRunner(conn);
			connections.put(sqlRunner, conn);
		}
		return sqlRunner;
	}

	/**
	 * 可用于非默认数据源
	 */
	public SqlRunner getSqlRunner(String dsName) throws SQLException{
		SqlRunner sqlRunner = runnersByName.get(dsName);
		if(sqlRunner == null){
			DataSource dataSource = Context.getInstance(DataSource.class, dsName);
			Connection conn = dataSource.getConnection();
			conn.setAutoCommit(false);
			sqlRunner = new SqlRunner(conn);
			runnersByName.put(dsName, sqlRunner);
			connections.put(sqlRunner, conn);
		}
		return sqlRunner;
	}

	/**
	 * Returns null for any runner not created by this factory.
	 */
	public Connection getConnection(SqlRunner runner){
		return connections.get(runner);
	}

	public int update(SqlRunner sqlRunner, String sql, Object[] params) throws SQLException {
		try {
			return sqlRunner.update(sql, params);
		} catch (SQLException e) {
			// A unique-key violation is logged and reported as zero rows updated instead of an
			// exception; any other SQL error is logged with its code and state and then rethrown.
			if(UNIQUE_VIOLATION_STATE.equals(e.getSQLState())){
				Log.error("主键冲突! %s", sql);
				return 0;
			} else {
				Log.error("数据库错误！ ErrorCode=%d, SQLState=%s, message=%s",
						e.getErrorCode(), e.getSQLState(), e.getMessage());
				Log.error(e, "sql 错误! %s", sql);
				throw e;
			}
		}
	}

	@Override
	public void close() {
		if(sqlRunner != null){
			sqlRunner.closeConnection();
			sqlRunner = null;
		}
		for(SqlRunner s : runnersByName.values()){
			s.closeConnection();
		}
		runnersByName.clear();
		connections.clear(); // 和runnersByName一样, 另有默认的sqlRunner
	}


}
