/*
 * Exercises the grid data endpoint, which runs a caller's SQL page by page against a connection
 * named in a per-company conn.json. The @BeforeAll setup creates the same six-row table in a MySQL
 * database and in a SQLite file. It then writes conn.json listing both, plus an unreachable MySQL
 * entry. The grid helper posts each query with a page size of 2 and a token built from the current
 * time and a company id, so tests can vary the company. The tests then check paging, NULL
 * rendering and the null or empty answers for bad SQL, unknown sources, another company and a
 * failed connection.
 */
package com.solronor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.util.ClassUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** /grid/geneData: a paged SQL against a named connection of the company's conn.json. */
class GridTest extends ServerTest {

	/**
	 * The company whose folder under conn/ holds the conn.json; a request naming another company
	 * id finds none of these sources.
	 */
	static final String COMPANY = "907";

	@BeforeAll
	static void source() throws Exception {
		// This server-level URL names no database, because the database must exist before the
		// later URL that names it can connect.
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?user=root&password=")) {
			c.createStatement().execute("CREATE DATABASE IF NOT EXISTS efrs_data_src");
		}
		// Resolves the test classpath root to a directory, so conn/907 sits directly under it.
		Path dir = Files.createDirectories(new File(ClassUtils.getDefaultClassLoader().getResource("").toURI()).toPath()
				.resolve("conn").resolve(COMPANY));
		String lite = "jdbc:sqlite:" + dir.resolve("grid.db");
		// Both stores get the same table and rows, so one query must give identical pages from
		// either; row 3 has a NULL name and row 6 is the 'x' that the test query filters out.
		for (String url : new String[] { "jdbc:mysql://127.0.0.1:3306/efrs_data_src?user=root&password=", lite }) {
			try (Connection c = DriverManager.getConnection(url)) {
				c.createStatement().execute("DROP TABLE IF EXISTS grid_src");
				c.createStatement().execute("CREATE TABLE grid_src (id int, name varchar(20))");
				c.createStatement().execute("INSERT INTO grid_src VALUES (1,'a'),(2,'b'),(3,NULL),(4,'d'),(5,'e'),(6,'x')");
			}
		}
		// The entries are the MySQL source the tests query by name, a MySQL entry on port 1 that
		// cannot connect, and the SQLite file created above.
		Files.writeString(dir.resolve("conn.json"), "[{\"name\":\"源数据\",\"type\":\"MYSQL\",\"url\":\"jdbc:mysql://127.0.0.1:3306/efrs_data_src\","
				+ "\"username\":\"root\",\"password\":\"\"},{\"name\":\"down\",\"type\":\"MYSQL\",\"url\":\"jdbc:mysql://127.0.0.1:1/none\"},"
				+ "{\"name\":\"lite\",\"type\":\"SQLITE\",\"url\":\"" + lite + "\"}]");
	}

	/** As the designer of the company calls it: its token names the company. */
	String grid(String sql, String conn, String page, String company) throws Exception {
		// limit is fixed at 2, so page n holds rows 2n-1 and 2n of the result; the token is the
		// encrypted string time@company@1.
		return postForString("/grid/geneData", "sql", encode(sql), "conn", encode(conn), "page", page, "limit", "2", "token",
				encrypt(System.currentTimeMillis() + "@" + company + "@1"));
	}

	static JSONArray rows(String json) {
		return JSONArray.parseArray(json);
	}

	@Test
	void rowsComePageByPageFromMysqlAndSqlite() throws Exception {
		// @# stands for a double quote
		String sql = "select id, name from grid_src where ifnull(name, '') <> @#x@# order by id";
		// Five rows pass the filter (ids 1 to 5), so count is 5 and pages 1, 2 and 3 hold 2, 2 and
		// 1 rows, with page 4 empty. Ids come back as strings, and row 3's NULL name comes back as
		// an empty string.
		for (String conn : new String[] { "源数据", "lite" }) {
			JSONObject first = JSONObject.parseObject(grid(sql, conn, "1", COMPANY));
			assertEquals(0, first.getIntValue("code"), conn);
			assertEquals(5, first.getIntValue("count"));
			assertEquals(rows("[{id:'1',name:'a'},{id:'2',name:'b'}]"), first.getJSONArray("data"));
			assertEquals(rows("[{id:'3',name:''},{id:'4',name:'d'}]"), JSONObject.parseObject(grid(sql, conn, "2", COMPANY)).getJSONArray("data"));
			assertEquals(rows("[{id:'5',name:'e'}]"), JSONObject.parseObject(grid(sql, conn, "3", COMPANY)).getJSONArray("data"));
			assertEquals(rows("[]"), JSONObject.parseObject(grid(sql, conn, "4", COMPANY)).getJSONArray("data"));
		}
	}

	@Test
	void emptyOrWrongSqlAndUnknownSourcesAnswerNothing() throws Exception {
		assertNull(grid("", "源数据", "1", COMPANY));
		assertNull(grid("select nope from grid_src", "源数据", "1", COMPANY));
		assertNull(grid("select * from grid_src", "other", "1", COMPANY));
		// Company 908 has no conn.json here, so the named source is not found for it.
		assertNull(grid("select * from grid_src", "源数据", "1", "908"));
		// a connection that cannot be made answers an empty object
		assertEquals("{}", grid("select 1", "down", "1", COMPANY));
	}

	@Test
	void onlyALoggedInCallerQueriesAndOnlyTheSourcesOfItsOwnCompany() {
		String sql = encode("select id from grid_src"), conn = encode("源数据");
		assertEquals("无权限访问", postForString("/grid/geneData", "sql", sql, "conn", conn, "page", "1", "limit", "2", "ef_companyId", COMPANY));
		// the administrator's company 1 has no such source, whatever company the request names
		assertNull(postForString("/grid/geneData", "sql", sql, "conn", conn, "page", "1", "limit", "2", "ef_companyId", COMPANY, "token", adminToken()));
	}
}
