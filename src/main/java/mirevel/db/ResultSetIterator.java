/*
 * Streams JDBC query rows as dom4j elements: each row becomes a ROW element with one child per
 * column, named by the upper-cased column name and holding the trimmed text of its value. It reads
 * one row ahead, because the constructor and each next() call fetch the following row, so hasNext
 * only checks the buffered element. The statement and result set are closed when the rows run out,
 * on any read failure, or by close(). queryIterator prepares and runs a SQL string and hands both
 * JDBC objects to a new iterator.
 */
package mirevel.db;

import com.google.common.io.CharStreams;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import mirevel.engine.context.Log;

public class ResultSetIterator implements Closeable, Iterable<Element>, Iterator<Element> {

	final Statement statement;
	final ResultSet resultSet;

	final ResultSetMetaData metaData;
	final int columnCount;
	/**
	 * Row read ahead of the caller; it is null once the result set is exhausted, which is what
	 * hasNext reports.
	 */
	Element nextElement;

	public ResultSetIterator(Statement statement, ResultSet resultSet){
		this.statement = statement;
		this.resultSet = resultSet;
		try {
			this.metaData = resultSet.getMetaData();
			this.columnCount = metaData.getColumnCount();
		} catch (SQLException e) {
			close();
			throw new RuntimeException(e);
		}
		// Prefetching here means an empty result already closes the statement before the first
		// hasNext call.
		nextElement = readNext();
	}

	@Override
	public boolean hasNext() {
		if(nextElement != null)
			return true;
		return false;
	}

	@Override
	public Element next() {
		Element result = nextElement;
		nextElement = readNext();
		return result;
	}

	private Element readNext(){
		try{
			if(resultSet.next()){
				Element row = DocumentHelper.createElement("ROW");
				for(int i = 1; i <= columnCount; i++){
					String name = metaData.getColumnName(i);
					Object value = resultSet.getObject(i);
					// A SQL null becomes the text null, and every value is trimmed, so leading and
					// trailing spaces in the data are lost.
					row.addElement(name.toUpperCase()).setText(valueToString(value).trim());
				}
				return row;
			} else {
				// no more rows: release the statement and result set
				close();
				return null;
			}
		} catch(Exception e){
			// A read failure is logged and thrown, so callers cannot take it for the end of rows.
			Log.error(e, "ResultSetIterator失败!");
			close();
			throw new RuntimeException(e);
		}
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	private String valueToString(Object value) throws SQLException, IOException{
		if(value == null) {
	    	return "null";
		} else if(value instanceof Clob) {
			// Clob content is read fully into memory through its character stream, and the finally
			// block closes that stream even when reading fails.
			Reader reader = ((Clob) value).getCharacterStream();
			try {
				return CharStreams.toString(reader);
			} finally {
				reader.close();
			}
		} else {
	    	return String.valueOf(value);
		}
	}

	@Override
	public void close() {
		try {
			resultSet.close();
		} catch (SQLException ignored) {
			Log.ignore(ignored);
		}
		try {
			statement.close();
		} catch (SQLException ignored) {
			Log.ignore(ignored);
		}
	}

	@Override
	public Iterator<Element> iterator() {
		// Returns this same object, so the rows can be walked only once, for example by a single
		// for-each loop.
		return this;
	}

	public static ResultSetIterator queryIterator(Connection conn, String sql) throws SQLException{
		PreparedStatement stmt = conn.prepareStatement(sql);
		ResultSet resultSet;
		try {
			resultSet = stmt.executeQuery();
		} catch (SQLException e) {
			// No iterator exists yet to own the statement, so it is closed here before the error
			// propagates.
			stmt.close();
			throw e;
		}
		return new ResultSetIterator(stmt, resultSet);
	}

}
