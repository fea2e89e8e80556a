/*
 * Tests database sync tasks end to end. A task pairs a source query with a target statement whose
 * @{paramN} placeholders the test expects to be filled from column N of each source row. Tasks are
 * saved, run on demand, run by their Quartz job "syn" plus id, logged and deleted over HTTP. The
 * static helpers reach the two databases directly over JDBC as root: sql sets up tables, and rows
 * and kinds read back what reached the target. task builds the request fields as alternating names
 * and values, and the tests patch single entries by index. Each test creates its own tables and a
 * uniquely named task, and deletes the task at the end.
 */
package com.solronor.scheduling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.springframework.beans.factory.annotation.Autowired;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solronor.ServerTest;

/** Database sync tasks between two MariaDB databases of our own: on demand (/task/executeQuery) and on their cron (SynJob). */
class SynTaskTest extends ServerTest {

	/**
	 * %s is the database name. Both databases sit on one local server, and these URL strings are
	 * also sent to the server as sourceUrl and targetUrl.
	 */
	static final String URL = "jdbc:mysql://127.0.0.1:3306/%s?serverTimezone=Asia/Shanghai";
	static final String SOURCE = String.format(URL, TEST_DATABASE + "_syn_src"), TARGET = String.format(URL, TEST_DATABASE + "_syn_dst");

	@Autowired
	Scheduler scheduler;

	/**
	 * Runs the statements in order on one connection with JDBC's default autocommit. A failing
	 * statement stops the rest and leaves the earlier ones applied.
	 */
	static void sql(String url, String... statements) throws Exception {
		try (Connection c = DriverManager.getConnection(url, "root", ""); Statement s = c.createStatement()) {
			for (String statement : statements) {
				s.execute(statement);
			}
		}
	}

	/**
	 * price is read as a double, so a stored 3 reads back as "3.0", which the expected lists rely
	 * on.
	 */
	static List<String> rows() throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection c = DriverManager.getConnection(TARGET, "root", "");
				ResultSet rs = c.createStatement().executeQuery("SELECT id, name, price FROM goods ORDER BY id")) {
			while (rs.next()) {
				rows.add(rs.getInt(1) + " " + rs.getString(2) + " " + rs.getDouble(3));
			}
		}
		return rows;
	}

	/**
	 * Connects without a default database, because SOURCE and TARGET cannot connect until their
	 * databases exist.
	 */
	@BeforeAll
	static void databases() throws Exception {
		String root = "jdbc:mysql://127.0.0.1:3306/?serverTimezone=Asia/Shanghai";
		sql(root, "CREATE DATABASE IF NOT EXISTS " + TEST_DATABASE + "_syn_src", "CREATE DATABASE IF NOT EXISTS " + TEST_DATABASE + "_syn_dst");
	}

	/** The rows of a table of kinds in the target, NULL as "-". */
	static List<String> kinds(String table) throws Exception {
		// CONCAT_WS skips NULLs, so each NULL is first turned into "-" to keep the five columns in
		// place: an all-NULL row with id 2 reads "2 - - - -". The table name is concatenated into
		// the SQL.
		List<String> copied = new ArrayList<>();
		try (Connection c = DriverManager.getConnection(TARGET, "root", ""); ResultSet rs = c.createStatement().executeQuery(
				"SELECT CONCAT_WS(' ', id, IFNULL(name, '-'), IFNULL(price, '-'), IFNULL(day, '-'), IFNULL(at, '-')) FROM " + table + " ORDER BY id")) {
			while (rs.next()) {
				copied.add(rs.getString(1));
			}
		}
		return copied;
	}

	/**
	 * Index 15 holds the sourceSql value (name at 14), which the tests overwrite. The default
	 * query copies only ids below 10, and id "0" makes a save create a new task.
	 */
	String[] task(String id, String name, String targetSql, String cron, String token) {
		return new String[] { "id", id, "taskName", name, "taskDes", "copy goods", "sourceName", "src", "sourceUrl", SOURCE, "sourceUser", "root",
				"sourcePass", "", "sourceSql", "SELECT id, name, price FROM goods WHERE id < 10", "targetName", "dst", "targetUrl", TARGET,
				"targetUser", "root", "targetPass", "", "targetSql", targetSql, "targetQuery", "", "taskSchedule", cron, "token", token };
	}

	@Test
	void cronSyncKeepsNullsBigNumbersAndDates() throws Exception {
		// 5000000000 is beyond the 32-bit int range, and the expected text shows it copied whole.
		// The second row is NULL in every column but id.
		String table = "CREATE TABLE cron_kinds (id bigint PRIMARY KEY, name varchar(20), price double, day date, at datetime)";
		sql(SOURCE, "DROP TABLE IF EXISTS cron_kinds", table,
				"INSERT INTO cron_kinds VALUES (5000000000, 'pen', 1.5, '2024-01-02', '2024-01-02 03:04:05'), (2, NULL, NULL, NULL, NULL)");
		sql(TARGET, "DROP TABLE IF EXISTS cron_kinds", table);
		String token = adminToken();
		String name = unique("syn");
		// The cron fires every second once the task is saved. REPLACE lets repeated runs overwrite
		// the same two rows instead of failing on the duplicate primary key.
		String[] task = task("0", name, "REPLACE INTO cron_kinds VALUES (@{param1}, @{param2}, @{param3}, @{param4}, @{param5})", "* * * * * ?", token);
		task[15] = "SELECT id, name, price, day, at FROM cron_kinds";
		assertEquals("success", post("/task/saveSynTask", task).getString("state"));
		List<String> copied = kinds("cron_kinds");
		// Waits up to about ten seconds without asserting. The task is deleted before the
		// comparison, so a failing comparison does not leave the every-second job running.
		for (int i = 0; i < 100 && copied.size() < 2; i++) {
			Thread.sleep(100);
			copied = kinds("cron_kinds");
		}
		String id = get("/task/listSynTasks", "limit", "10", "page", "1", "name", name, "token", token).getJSONArray("data").getJSONObject(0).getString("id");
		assertEquals("success", post("/task/deleteSynTask", "id", id, "token", token).getString("state"));
		assertEquals(List.of("2 - - - -", "5000000000 pen 1.5 2024-01-02 2024-01-02 03:04:05"), copied);
	}

	@Test
	void syncTaskCopiesRowsOnDemandAndOnItsCronAndLogsEachRun() throws Exception {
		// Row id 10 falls outside the source query. The apostrophe in 'O''Neil ink' must arrive
		// intact. The target's name column is varchar(10), so 'longer name', at 11 characters, is
		// too long.
		sql(SOURCE, "DROP TABLE IF EXISTS goods", "CREATE TABLE goods (id int PRIMARY KEY, name varchar(50), price double)",
				"INSERT INTO goods VALUES (1, 'pen', 1.5), (2, 'O''Neil ink', 12.25), (3, 'longer name', 3), (10, 'not copied', 9)");
		sql(TARGET, "DROP TABLE IF EXISTS goods", "CREATE TABLE goods (id int PRIMARY KEY, name varchar(10), price double)");
		String token = adminToken();
		String name = unique("syn");
		String insert = "INSERT INTO goods (id, name, price) VALUES (@{param1}, @{param2}, @{param3})";

		assertEquals("success", post("/task/saveSynTask", task("0", name, insert, "0 0 3 * * ?", token)).getString("state"));
		// A second save with id "0" and the same name is rejected with the duplicate-name message.
		assertEquals("存在同名的任务名称", post("/task/saveSynTask", task("0", name, insert, "0 0 3 * * ?", token)).getString("message"));
		JSONObject listed = get("/task/listSynTasks", "limit", "10", "page", "1", "name", name, "token", token);
		assertEquals(1, listed.getJSONArray("data").size());
		String id = listed.getJSONArray("data").getJSONObject(0).getString("id");
		assertEquals(SOURCE, get("/task/getSynTaskById", "id", id, "token", token).getJSONObject("data").getString("sourceUrl"));
		// Saving schedules the job at once, under "syn" plus the task's id, with the saved cron.
		assertEquals("0 0 3 * * ?", ((CronTrigger) scheduler.getTrigger(TriggerKey.triggerKey("syn" + id))).getCronExpression());

		// on demand: one row too long for the target column fails the run, and nothing of it is committed
		JSONObject failed = post("/task/executeQuery", task(id, name, insert, "0 0 3 * * ?", token));
		assertEquals("failed", failed.getString("state"));
		assertEquals(List.of(), rows());
		// Widening the column lets the same run succeed on the next try.
		sql(TARGET, "ALTER TABLE goods MODIFY name varchar(50)");
		assertEquals("同步成功", post("/task/executeQuery", task(id, name, insert, "0 0 3 * * ?", token)).getString("message"));
		assertEquals(List.of("1 pen 1.5", "2 O'Neil ink 12.25", "3 longer name 3.0"), rows());

		// on its cron: the saved task is rescheduled at once and SynJob copies the rows again
		sql(TARGET, "DELETE FROM goods");
		String replace = insert.replace("INSERT", "REPLACE");
		// Saving with the existing id updates the task in place and swaps its trigger for the
		// every-second cron.
		assertEquals("success", post("/task/saveSynTask", task(id, name, replace, "* * * * * ?", token)).getString("state"));
		for (int i = 0; i < 100 && rows().size() < 3; i++) {
			Thread.sleep(100);
		}
		assertEquals(List.of("1 pen 1.5", "2 O'Neil ink 12.25", "3 longer name 3.0"), rows());
		// Setting the cron back to 3 a.m. stops the every-second firing. The sleep of just over a
		// second gives a firing that was due time to finish and log.
		assertEquals("success", post("/task/saveSynTask", task(id, name, replace, "0 0 3 * * ?", token)).getString("state"));
		Thread.sleep(1100);

		// Logs are expected newest first. The last entry is the failed manual run with the
		// database's "Data too long" error. The one before it is the successful manual run, and
		// the first entry is an automatic run.
		JSONArray logs = get("/task/listSynLogs", "limit", "100", "page", "1", "taskName", name, "token", token).getJSONArray("data");
		assertEquals("失败", logs.getJSONObject(logs.size() - 1).getString("result"));
		assertTrue(logs.getJSONObject(logs.size() - 1).getString("errorMessage").contains("Data too long"));
		assertEquals("成功", logs.getJSONObject(logs.size() - 2).getString("result"));
		assertEquals("手动执行", logs.getJSONObject(logs.size() - 2).getString("operationType"));
		assertEquals("自动执行", logs.getJSONObject(0).getString("operationType"));
		// Every entry except the two manual runs must be a successful automatic run.
		assertEquals(logs.size() - 2, get("/task/listSynLogs", "limit", "100", "page", "1", "taskName", name, "operationType", "自动执行",
				"result", "成功", "token", token).getIntValue("count"));
		assertEquals("success", get("/task/clearLogs", "token", token).getString("state"));
		// clearLogs empties the logs of every task, as the unfiltered count of 0 shows.
		assertEquals(0, get("/task/listSynLogs", "limit", "100", "page", "1", "token", token).getIntValue("count"));
		assertEquals("success", post("/task/deleteSynTask", "id", id, "token", token).getString("state"));
		assertFalse(scheduler.checkExists(JobKey.jobKey("syn" + id)));
	}

	@Test
	void onDemandSyncKeepsNullsBigNumbersAndDatesAndFailsOnAColumnTypeItCannotCopy() throws Exception {
		// Both tables have the blob column. The first run leaves it out, and the second selects it
		// to hit the type the run cannot copy.
		String table = "CREATE TABLE kinds (id bigint, name varchar(20), price double, day date, at datetime, data blob)";
		sql(SOURCE, "DROP TABLE IF EXISTS kinds", table,
				"INSERT INTO kinds VALUES (5000000000, 'pen', 1.5, '2024-01-02', '2024-01-02 03:04:05', 'x'), (2, NULL, NULL, NULL, NULL, NULL)");
		sql(TARGET, "DROP TABLE IF EXISTS kinds", table);
		String token = adminToken();
		String name = unique("syn");
		String insert = "INSERT INTO kinds (id, name, price, day, at) VALUES (@{param1}, @{param2}, @{param3}, @{param4}, @{param5})";
		assertEquals("success", post("/task/saveSynTask", task("0", name, insert, "0 0 3 * * ?", token)).getString("state"));
		String id = get("/task/listSynTasks", "limit", "10", "page", "1", "name", name, "token", token).getJSONArray("data").getJSONObject(0).getString("id");
		String[] run = task(id, name, insert, "0 0 3 * * ?", token);
		// Overwrites the sourceSql value to select the five copyable columns.
		run[15] = "SELECT id, name, price, day, at FROM kinds";
		assertEquals("同步成功", post("/task/executeQuery", run).getString("message"));
		assertEquals(List.of("2 - - - -", "5000000000 pen 1.5 2024-01-02 2024-01-02 03:04:05"), kinds("kinds"));

		run = task(id, name, "INSERT INTO kinds (id, data) VALUES (@{param1}, @{param2})", "0 0 3 * * ?", token);
		run[15] = "SELECT id, data FROM kinds";
		JSONObject failed = post("/task/executeQuery", run);
		// The failure is answered with a message naming BLOB. It is also logged, and it shows as
		// the newest log entry.
		assertEquals("failed", failed.getString("state"));
		assertTrue(failed.getString("message").contains("BLOB"));
		JSONArray logs = get("/task/listSynLogs", "limit", "100", "page", "1", "taskName", name, "token", token).getJSONArray("data");
		assertEquals("失败", logs.getJSONObject(0).getString("result"));
		assertEquals("success", post("/task/deleteSynTask", "id", id, "token", token).getString("state"));
	}
}
