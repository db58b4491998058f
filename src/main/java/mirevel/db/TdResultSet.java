package mirevel.db;

import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

/**
 * 带有metaData的查询结果, statement关闭后仍可读取
 */
public class TdResultSet {

	private final List<String> columnNames = Lists.newArrayList();

	/**
	 * java.sql.Types of each column, in the order of columnNames.
	 */
	private final List<Integer> columnTypes = Lists.newArrayList();

	private final List<List<Object>> rows = Lists.newArrayList();

	/**
	 * Reads the column metadata and every row that is left in the result set.
	 */
	public TdResultSet(ResultSet resultSet) throws SQLException {
		ResultSetMetaData metaData = resultSet.getMetaData();
		int columnCount = metaData.getColumnCount();
		for (int i = 1; i <= columnCount; i++) {
			columnNames.add(metaData.getColumnName(i));
			columnTypes.add(metaData.getColumnType(i));
		}
		while (resultSet.next()) {
			List<Object> row = Lists.newArrayList();
			for (int i = 1; i <= columnCount; i++) {
				row.add(resultSet.getObject(i));
			}
			rows.add(row);
		}
	}

	public List<String> getColumnNames() {
		return columnNames;
	}

	public List<Integer> getColumnTypes() {
		return columnTypes;
	}

	public List<List<Object>> getRows() {
		return rows;
	}
}
