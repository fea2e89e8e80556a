/*
 * Checks SolroNorFillDB against a local MySQL database and a local PostgreSQL database. SQL from a
 * fill submission is grouped by connection and run as one transaction per group, with a success or
 * failure record. The read cursor refuses statements that write. The first test builds fill_dst
 * and then runs a passing batch, a failing one and a multi-line one in that order, and each check
 * reads the table as the previous step left it.
 */
package com.solronor.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

import com.alibaba.fastjson.JSONArray;
import com.solronor.ServerTest;
import com.solronor.common.UpdateSql;
import com.solronor.service.ISysTbLogService;

/** SolroNorFillDB as a fill (填报) submission uses it: SQL grouped by connection, run in one transaction, logged. */
class SolroNorFillDBTest extends ServerTest {

	/**
	 * Passed into executeUpdate, which records each run in sys_tb_log through it.
	 */
	@Autowired
	ISysTbLogService sysTbLogService;

	@TempDir
	Path dir;

	/**
	 * Joins the first column of each row, each followed by a semicolon, so rows 1 and 2 give
	 * "1;2;"; a NULL would appear as the text null.
	 */
	static String query(String db, String sql) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + db + "?user=root&password=")) {
			ResultSet rs = c.createStatement().executeQuery(sql);
			StringBuilder sb = new StringBuilder();
			while (rs.next()) {
				sb.append(rs.getString(1)).append(';');
			}
			return sb.toString();
		}
	}

	@Test
	void fillRowsAreWrittenInOneTransactionAndLogged() throws Exception {
		// fill_dst is dropped and recreated so ids 1 to 3 are free; the primary key on id makes
		// the later duplicate insert fail.
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?user=root&password=")) {
			c.createStatement().execute("CREATE DATABASE IF NOT EXISTS efrs_data_src");
			c.createStatement().execute("DROP TABLE IF EXISTS efrs_data_src.fill_dst");
			c.createStatement().execute("CREATE TABLE efrs_data_src.fill_dst (id int PRIMARY KEY, name varchar(20))");
		}
		Path conn = Files.writeString(dir.resolve("conn.json"), "[{\"name\":\"fill\",\"type\":\"MYSQL\","
				+ "\"url\":\"jdbc:mysql://127.0.0.1:3306/efrs_data_src\",\"username\":\"root\",\"password\":\"\"}]");
		// Two UpdateSql items share one connection: u2 holds one insert, and u1 holds two inserts
		// joined by ;; with an &nbsp; in place of a space.
		List<UpdateSql> sqls = JSONArray.parseArray("[{\"ConnName\":\"fill\",\"SqlStr\":\"insert into fill_dst values (3, 'c')\",\"updateInfoName\":\"u2\"},"
				+ "{\"ConnName\":\"fill\",\"SqlStr\":\"insert into fill_dst values (1,&nbsp;'a');;insert into fill_dst values (2, 'b')\",\"updateInfoName\":\"u1\"}]",
				UpdateSql.class);

		SolroNorFillDB fill = new SolroNorFillDB();
		assertTrue(fill.setConnFileName(conn.toString()));
		// grouped by connection, in the order the upload info names them
		Map<String, List<String>> groups = fill.getSqlGroups(sqls, "u1,u2");
		assertEquals(List.of("fill"), List.copyOf(groups.keySet()));
		assertTrue(groups.get("fill").get(0).startsWith("insert into fill_dst values (1,"));

		// Three rows land in fill_dst, two success rows are logged for this template, and a text
		// log is written under dir.
		assertTrue(fill.executeUpdate(groups, "admin", dir.toString(), "tplFillOk", 1, 907, 901, sysTbLogService));
		assertEquals("1;2;3;", query("efrs_data_src", "select id from fill_dst order by id"));
		assertEquals("成功;成功;", query(TEST_DATABASE, "select state from sys_tb_log where templateName='tplFillOk'"));
		// The text log is named yyyy-MM-dd.txt after the current date, in the folder passed as the
		// third argument.
		String log = Files.readString(dir.resolve(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt"), StandardCharsets.UTF_8);
		assertTrue(log.contains("填报模板:tplFillOk") && log.contains("填报结果:成功"), log);

		// one failing statement rolls the whole group back and logs 失败
		groups = Map.of("fill", List.of("insert into fill_dst values (4, 'd');;insert into fill_dst values (1, 'dup')"));
		assertFalse(fill.executeUpdate(groups, "admin", dir.toString(), "tplFillBad", 1, 907, 901, sysTbLogService));
		assertEquals("1;2;3;", query("efrs_data_src", "select id from fill_dst order by id"));
		assertEquals("失败;", query(TEST_DATABASE, "select state from sys_tb_log where templateName='tplFillBad'"));

		// a statement written across lines keeps its words apart
		groups = Map.of("fill", List.of("insert into fill_dst\nvalues (5, 'e')"));
		assertTrue(fill.executeUpdate(groups, "admin", dir.toString(), "tplFillLines", 1, 907, 901, sysTbLogService));
		assertEquals("1;2;3;5;", query("efrs_data_src", "select id from fill_dst order by id"));

		// its cursor reads, and refuses to open a writing statement
		assertTrue(fill.connect("fill", fill.getConnURL("fill")));
		// A delete is refused by open and never runs, and the table keeps its rows.
		assertFalse(fill.open("delete from fill_dst", 0));
		assertTrue(fill.open("select name from fill_dst order by id", 0));
		assertTrue(fill.next());
		// The first row by id holds name a, inserted in the first batch.
		assertEquals("a", fill.getValueByIndex(1, fill.getFieldTypeByIndex(1)));
		assertTrue(fill.close());
		assertTrue(fill.disConnect());
	}

	@Test
	void openRunsNoWritingStatementWhateverItsCaseOrSpacing() throws Exception {
		String pg = "jdbc:postgresql://127.0.0.1:5432/test";
		try (Connection c = DriverManager.getConnection(pg, "postgres", "")) {
			// One execute string holds several statements that reset fill_pg and make sure
			// fill_pg_new is absent.
			c.createStatement().execute("DROP TABLE IF EXISTS fill_pg; DROP TABLE IF EXISTS fill_pg_new; CREATE TABLE fill_pg (id int); INSERT INTO fill_pg VALUES (1)");
		}
		SolroNorFillDB fill = new SolroNorFillDB();
		fill.setConnObject(JSONArray.parseArray("[{\"name\":\"pg\",\"type\":\"POSTGRESQL\",\"url\":\"" + pg + "\",\"username\":\"postgres\",\"password\":\"\"}]"));
		assertTrue(fill.connect("pg", pg));
		// Upper case and a tab after the keyword are refused too.
		assertFalse(fill.open("DELETE FROM fill_pg", 0));
		assertFalse(fill.open("delete\tfrom fill_pg", 0));
		assertFalse(fill.open("create table fill_pg_new (id int)", 0));
		// The select shows that nothing ran: fill_pg still has one row and fill_pg_new was not
		// created, read back as "1" and "t".
		assertTrue(fill.open("select (select count(*) from fill_pg), to_regclass('fill_pg_new') is null", 0));
		assertTrue(fill.next());
		assertEquals("1", fill.getValueByIndex(1, 1));
		assertEquals("t", fill.getValueByIndex(2, 1));
		assertTrue(fill.disConnect());

		// a long national text column is read as text, not as a date
		fill.rs = mock(ResultSet.class, RETURNS_DEEP_STUBS);
		// The mocked metadata reports LONGNVARCHAR for column 1, and the type code it maps to then
		// drives getValueByIndex.
		when(fill.rs.getMetaData().getColumnType(1)).thenReturn(Types.LONGNVARCHAR);
		when(fill.rs.getString(1)).thenReturn("甲");
		assertEquals("甲", fill.getValueByIndex(1, fill.getFieldTypeByIndex(1)));
	}
}
