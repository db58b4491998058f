/*
 * Runs SQL on the default DataSource from Context through one lazily opened connection with
 * autocommit off, so every query and update shares one transaction until commit or rollback. Each
 * query goes through query, which binds parameters by position, reads the whole result into a
 * TdResultSet and closes the statement, so results outlive it; execQuery and readRecord then turn
 * rows into maps. close() drops the connection so the next call opens a new one.
 */
package mirevel.db;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.sql.DataSource;

import mirevel.context.Context;
import mirevel.engine.context.Log;

/**
 * 默认数据源上的数据库操作, 共用一个连接(autocommit关闭), 直到close()
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class DBUtil {

	// Null until the first getConnection and again after close().
	private Connection connection;

	public Connection getConnection() throws SQLException {
		if (connection == null) {
			// The default DataSource is the one registered with a null name; if there is none,
			// getInstance returns null and this line throws NullPointerException.
			connection = Context.getInstance(DataSource.class).getConnection();
			// With autocommit off, updates stay pending until commit() and rollback() discards
			// them.
			connection.setAutoCommit(false);
		}
		return connection;
	}

	public void close() {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException ignored) {
				Log.ignore(ignored);
			}
			// Cleared even when close failed, so the next call opens a fresh connection.
			connection = null;
		}
	}

	/**
	 * 关闭statement和resultSet, 忽略它们抛出的异常
	 */
	public void close(Statement statement, ResultSet resultSet) {
		// The result set is closed before its statement, each in its own try so a failure on one
		// does not skip the other.
		try {
			if (resultSet != null) {
				resultSet.close();
			}
		} catch (SQLException ignored) {
			Log.ignore(ignored);
		}
		try {
			if (statement != null) {
				statement.close();
			}
		} catch (SQLException ignored) {
			Log.ignore(ignored);
		}
	}

	public void commit() throws SQLException {
		// If no connection is open yet, this opens one first and commits an empty transaction.
		getConnection().commit();
	}

	public void rollback() throws SQLException {
		getConnection().rollback();
	}

	public List execQuery(String sql) throws SQLException {
		return execQuery(sql, Collections.emptyList());
	}

	public List execQuery(String sql, int maxRows) throws SQLException {
		// For example maxRows 2 on a three-row table yields two maps; 0 means no limit under JDBC.
		return toMaps(query(getConnection(), sql, Collections.emptyList(), maxRows));
	}

	public List execQuery(String sql, String[] params) throws SQLException {
		return execQuery(sql, Arrays.asList(params));
	}

	public List execQuery(String sql, List params) throws SQLException {
		return toMaps(execQuerySQL(sql, params));
	}

	public TdResultSet execQuerySQL(String sql) throws SQLException {
		return execQuerySQL(sql, Collections.emptyList());
	}

	public TdResultSet execQuerySQL(String sql, String[] params) throws SQLException {
		return execQuerySQL(sql, Arrays.asList(params));
	}

	public TdResultSet execQuerySQL(String sql, List params) throws SQLException {
		return query(getConnection(), sql, params, 0);
	}

	/**
	 * @return the first row, or null when there is none
	 */
	public HashMap readRecord(String sql, String[] params) throws SQLException {
		return readRecord(sql, Arrays.asList(params));
	}

	public HashMap readRecord(String sql, List params) throws SQLException {
		// Asking for at most one row means a larger result is never read past its first row.
		List<HashMap> rows = toMaps(query(getConnection(), sql, params, 1));
		return rows.isEmpty() ? null : rows.get(0);
	}

	public int execUpdate(String sql) throws SQLException {
		return execUpdate(sql, Collections.emptyList());
	}

	public int execUpdate(String sql, String[] params) throws SQLException {
		return execUpdate(sql, Arrays.asList(params));
	}

	public int execUpdate(String sql, List params) throws SQLException {
		PreparedStatement statement = getConnection().prepareStatement(sql);
		try {
			bind(statement, params);
			return statement.executeUpdate();
		} finally {
			// The statement is closed even when binding or the update throws.
			close(statement, null);
		}
	}

	/**
	 * 表的每一列对应它的SQL类型(java.sql.Types)
	 */
	public HashMap getTableMetaData(String table) throws SQLException {
		return getTableMetaData(table, getConnection());
	}

	public HashMap getTableMetaData(String table, Connection conn) throws SQLException {
		// WHERE 1=0 returns no rows but still carries the column metadata; names are kept as the
		// driver reports them, not upper-cased as in toMaps.
		TdResultSet resultSet = query(conn, "SELECT * FROM " + table + " WHERE 1=0", Collections.emptyList(), 0);
		HashMap metaData = Maps.newHashMap();
		for (int i = 0; i < resultSet.getColumnNames().size(); i++) {
			metaData.put(resultSet.getColumnNames().get(i), resultSet.getColumnTypes().get(i));
		}
		return metaData;
	}

	// internal_*: 参数是完整SQL语句

	public List internal_execQuery(String sql) throws SQLException {
		return execQuery(sql);
	}

	public List internal_execQuery(String sql, int maxRows) throws SQLException {
		return execQuery(sql, maxRows);
	}

	public TdResultSet internal_execQuerySQL(String sql) throws SQLException {
		return execQuerySQL(sql);
	}

	public HashMap internal_readRecord(String sql) throws SQLException {
		return readRecord(sql, Collections.emptyList());
	}

	public int internal_execUpdate(String sql) throws SQLException {
		return execUpdate(sql);
	}

	private TdResultSet query(Connection conn, String sql, List params, int maxRows) throws SQLException {
		PreparedStatement statement = conn.prepareStatement(sql);
		ResultSet resultSet = null;
		try {
			bind(statement, params);
			statement.setMaxRows(maxRows);
			resultSet = statement.executeQuery();
			// TdResultSet reads every row here, before the finally block closes the result set.
			return new TdResultSet(resultSet);
		} finally {
			close(statement, resultSet);
		}
	}

	private void bind(PreparedStatement statement, List params) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			// JDBC parameter indexes start at 1; an empty list binds nothing.
			statement.setObject(i + 1, params.get(i));
		}
	}

	/**
	 * 每行一个HashMap, 列名大写(和ResultSetIterator一样)
	 */
	private List<HashMap> toMaps(TdResultSet resultSet) {
		List<HashMap> rows = Lists.newArrayList();
		for (List<Object> values : resultSet.getRows()) {
			HashMap row = Maps.newHashMap();
			for (int i = 0; i < values.size(); i++) {
				// If two columns share a name after upper-casing, the later column's value wins.
				row.put(resultSet.getColumnNames().get(i).toUpperCase(), values.get(i));
			}
			rows.add(row);
		}
		return rows;
	}
}
