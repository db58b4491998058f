/*
 * Starts the engine once for the class with a default data source and one named "audit", both on
 * the H2 database "db", so rows committed through either are visible to the other. It seeds three
 * users, one with a NULL name, and commits them. Later tests insert rows with distinct IDs (10,
 * 20, 30) so they do not collide.
 */
package mirevel.engine.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.ibatis.jdbc.SqlRunner;
import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

import mirevel.context.Context;
import mirevel.db.SqlRunnerFactory;
import mirevel.db.TdResultSet;
import mirevel.engine.EngineTest;

@SuppressWarnings("rawtypes")
public class DBTest {

	@BeforeClass
	public static void startEngine() throws Exception {
		EngineTest.start(EngineTest.datasource("", "db") + EngineTest.datasource("name=\"audit\"", "db")
				+ EngineTest.MODULE
				+ "<create table=\"USERS\">CREATE TABLE USERS (ID INT PRIMARY KEY, NAME VARCHAR(40))</create>");
		DB.execUpdate("INSERT INTO USERS VALUES (1, 'Ann'), (2, 'Bob'), (3, NULL)");
		DB.commit();
	}

	@Test
	public void queriesRowsAsMaps() throws Exception {
		// IDs above 1 up to 3 match IDs 2 and 3, so two rows come back and the first is Bob.
		List rows = DB.execQuery("SELECT ID, NAME FROM USERS WHERE ID > ? AND ID <= 3 ORDER BY ID", "1");
		assertEquals(ImmutableMap.of("ID", 2, "NAME", "Bob"), rows.get(0));
		assertEquals(2, rows.size());
		// A cap of 2 rows on a table of at least three rows leaves two.
		assertEquals(2, DB.internal_execQuery("SELECT * FROM USERS", 2).size());
	}

	@Test
	public void queriesIntoResultSetWithMetaData() throws Exception {
		TdResultSet resultSet = DB.execQuerySQL("SELECT ID, NAME FROM USERS WHERE ID = ?", Arrays.asList(1));
		assertEquals(Arrays.asList("ID", "NAME"), resultSet.getColumnNames());
		assertEquals(Arrays.asList(Types.INTEGER, Types.VARCHAR), resultSet.getColumnTypes());
		assertEquals(Arrays.asList(Arrays.<Object>asList(1, "Ann")), resultSet.getRows());
	}

	@Test
	public void iteratesRowsAsElements() throws Exception {
		Iterator<Element> rows = DB.execQueryIterator("SELECT ID, NAME FROM USERS WHERE ID >= 2 AND ID <= 3 ORDER BY ID").iterator();
		assertEquals("Bob", rows.next().elementText("NAME"));
		// The test expects the NULL name of user 3 to appear as the text "null".
		assertEquals("null", rows.next().elementText("NAME"));
		assertEquals(false, rows.hasNext());
	}

	@Test(expected = RuntimeException.class)
	public void rowThatFailsMidIterationIsThrown() throws Exception {
		// rows are computed as they are fetched, as on DB2
		DB.execUpdate("SET LAZY_QUERY_EXECUTION TRUE");
		try {
			// Row 1 computes 10 / 1 and row 2 divides by zero, so with lazy execution the error
			// arises while iterating rather than when the query starts.
			Iterables.size(DB.execQueryIterator("SELECT 10 / (2 - ID) FROM USERS WHERE ID <= 2"));
		} finally {
			// Reset in finally so the tests that follow run with eager execution again.
			DB.execUpdate("SET LAZY_QUERY_EXECUTION FALSE");
		}
	}

	@Test
	public void updatesAndCountsRows() throws Exception {
		// Only IDs 1 and 2 are below 3; rows inserted by other tests have IDs of 10 or more, so
		// the count is 2 in any test order.
		assertEquals(2, DB.execUpdate("UPDATE USERS SET NAME = NAME WHERE ID < ?", "3"));
	}

	@Test
	public void readsOneRecordOrNull() throws Exception {
		assertEquals("Ann", DB.readRecord("SELECT NAME FROM USERS WHERE ID = ?", "1").get("NAME"));
		assertNull(DB.internal_readRecord("SELECT NAME FROM USERS WHERE ID = 99"));
	}

	@Test
	public void readsTableMetaData() throws Exception {
		assertEquals(ImmutableMap.of("ID", Types.INTEGER, "NAME", Types.VARCHAR), DB.getTableMetaData("USERS"));
	}

	@Test
	public void rollsBackAndCommitsTheDefaultDataSource() throws Exception {
		DB.execUpdate("INSERT INTO USERS VALUES (10, 'Cy')");
		DB.rollback();
		assertNull(DB.readRecord("SELECT ID FROM USERS WHERE ID = 10"));
		DB.execUpdate("INSERT INTO USERS VALUES (10, 'Cy')");
		DB.commit();
		DB.rollback();
		// The rollback after commit has nothing left to undo, so row 10 stays.
		assertEquals(10, DB.readRecord("SELECT ID FROM USERS WHERE ID = 10").get("ID"));
	}

	@Test
	public void updatesNamedDataSourceWithItsOwnTransaction() throws Exception {
		String insert = "INSERT INTO USERS VALUES (20, 'Eve')";
		assertEquals(1, DB.execUpdateForDataSource("audit", insert));
		DB.rollback("audit");
		assertEquals(1, DB.execUpdateForDataSource("audit", insert));
		// The audit insert is not yet committed, so the default data source does not see row 20.
		assertNull(DB.readRecord("SELECT ID FROM USERS WHERE ID = 20"));
		DB.commit("audit");
		assertEquals(20, DB.readRecord("SELECT ID FROM USERS WHERE ID = 20").get("ID"));
		assertEquals(0, DB.execUpdateForDataSource("audit", insert));
	}

	@Test
	public void commitsTheFactorysDefaultRunner() throws Exception {
		SqlRunnerFactory factory = Context.getInstance(SqlRunnerFactory.class);
		SqlRunner runner = factory.getSqlRunner();
		factory.update(runner, "INSERT INTO USERS VALUES (30, 'Max')", new Object[0]);
		factory.getConnection(runner).commit();
		// The runner's insert was committed before the factory closed, so it is readable
		// afterwards.
		factory.close();
		assertEquals(30, DB.readRecord("SELECT ID FROM USERS WHERE ID = 30").get("ID"));
	}
}
