/*
 * Test helpers write the given elements, wrapped in a backend root, to a temporary file and start
 * the engine on it. The datasource helper builds an H2 in-memory URL where DB_CLOSE_DELAY=-1 keeps
 * the database alive while the JVM runs, so data persists between starts, and INIT runs a script
 * on each new connection.
 */
package mirevel.engine;

import static org.junit.Assert.assertEquals;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;

import org.apache.ibatis.jdbc.RuntimeSqlException;
import org.junit.Test;

import mirevel.engine.context.DB;

public class EngineTest {

	/**
	 * Starts the engine on a config with these elements.
	 */
	public static void start(String elements) throws Exception {
		File config = File.createTempFile("backend", ".xml");
		config.deleteOnExit();
		Files.asCharSink(config, Charsets.UTF_8).write("<backend>" + elements + "</backend>");
		Engine.start(config);
	}

	/**
	 * A data source on an in-memory H2 database in DB2 mode, with the stand-in's catalog.
	 */
	public static String datasource(String nameAttribute, String database) {
		return "<datasource " + nameAttribute + " url=\"jdbc:h2:mem:" + database
				+ ";DB_CLOSE_DELAY=-1;MODE=DB2;INIT=RUNSCRIPT FROM 'stubs/sysibm.sql'\""
				+ " user=\"sa\" password=\"\" driver=\"org.h2.Driver\"/>";
	}

	public static final String MODULE = "<module class=\"mirevel.core.module.ScriptSupportModule\"/>";

	@Test
	public void createsDeclaredTablesOnceAndSkipsThemAfter() throws Exception {
		// Passing an empty name attribute makes this the default data source.
		String config = datasource("", "created") + MODULE
				+ "<create table=\"items\">CREATE TABLE ITEMS (ID INT)</create>"
				+ "<create table=\"ORDERS\">CREATE TABLE ORDERS (ID INT)</create>";
		start(config);
		assertEquals(2, DB.execQuery("SELECT NAME FROM SYSIBM.SYSTABLES WHERE NAME IN ('ITEMS', 'ORDERS')").size());
		// A second start on the same database must not fail on tables that already exist.
		start(config);
	}

	@Test
	public void startsWithoutOpeningAConnectionWhenNothingIsDeclared() throws Exception {
		// The URL cannot be opened, so the test passes only if start opens no connection.
		start("<datasource url=\"jdbc:unreachable\" user=\"sa\" password=\"\" driver=\"org.h2.Driver\"/>" + MODULE);
	}

	@Test(expected = RuntimeSqlException.class)
	public void failingCreateScriptStopsTheStart() throws Exception {
		start(datasource("", "failing") + MODULE + "<create table=\"BROKEN\">CREATE TABLE BROKEN (</create>");
	}
}
