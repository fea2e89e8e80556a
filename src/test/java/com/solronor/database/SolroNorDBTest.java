/*
 * Checks the field names, type codes and typed values SolroNorDB returns from a local MySQL
 * database, a local PostgreSQL database and JSON files. tables() builds the source tables once
 * before all tests. open() writes a conn.json into the shared temp folder, loads it, connects to
 * its entry and opens a query, so each test starts from an open cursor and walks it with next, the
 * getters, close and disConnect. Several tests also check the class of instance, since a type name
 * such as VASTBASE or OCEANBASE is resolved to the class of that name.
 */
package com.solronor.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives SolroNorDB as the report engine does (setConnFileName, getConnURL, connect, open, next, get...ValueByIndex,
 * close, disConnect), on the built-in MYSQL type and on the classes it reaches by type name.
 */
class SolroNorDBTest {

	/**
	 * The MYSQL and OCEANBASE entries point at this database, which tables() fills.
	 */
	static final String MARIA = "jdbc:mysql://127.0.0.1:3306/efrs_data_src";

	@TempDir
	static Path dir;

	@BeforeAll
	static void tables() throws Exception {
		// The server-level connection creates the database if needed and drops db_src first, so
		// each run starts from the same two rows; the second row is NULL in every column except
		// id, for the null checks.
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?user=root&password=")) {
			c.createStatement().execute("CREATE DATABASE IF NOT EXISTS efrs_data_src");
			c.createStatement().execute("DROP TABLE IF EXISTS efrs_data_src.db_src");
			c.createStatement().execute("CREATE TABLE efrs_data_src.db_src (id int, name varchar(20), score double,"
					+ " amount decimal(10,2), big bigint, born date, updated datetime)");
			c.createStatement().execute("INSERT INTO efrs_data_src.db_src VALUES"
					+ " (1, '甲', 1.5, 12.30, 10000000000, '2024-01-02', '2024-01-02 03:04:05'), (2, NULL, NULL, NULL, NULL, NULL, NULL)");
		}
		// PostgreSQL gets its own one-row table for the VASTBASE test.
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "")) {
			c.createStatement().execute("DROP TABLE IF EXISTS efrs_data_vb");
			c.createStatement().execute("CREATE TABLE efrs_data_vb (id int, name varchar(20), pay double precision, at timestamp)");
			c.createStatement().execute("INSERT INTO efrs_data_vb VALUES (7, '乙', 2.5, '2024-05-06 07:08:09')");
		}
	}

	/** Writes a conn.json holding the given entries and returns SolroNorDB connected to the first one and opened on sql. */
	static SolroNorDB open(String sql, String... entries) throws Exception {
		// conn.json is overwritten in the shared temp folder on each call, so only the entries
		// passed now are loaded.
		Path conn = Files.writeString(dir.resolve("conn.json"), "[" + String.join(",", entries) + "]");
		SolroNorDB db = new SolroNorDB();
		assertTrue(db.setConnFileName(conn.toString()));
		// connObject is keyed by entry name; each test passes one entry, so its only key is the
		// name to connect to.
		String name = db.connObject.keySet().iterator().next();
		assertTrue(db.connect(name, db.getConnURL(name)), name);
		assertTrue(db.open(sql, 100));
		return db;
	}

	static String entry(String name, String type, String url, String user) {
		// type is what SolroNorDB resolves to a built-in handler or to a class of the package, as
		// the NOSUCH case shows.
		return "{\"name\":\"" + name + "\",\"type\":\"" + type + "\",\"url\":\"" + url + "\",\"username\":\"" + user + "\",\"password\":\"\"}";
	}

	@Test
	void mysqlReadsRowsWithTypedValues() throws Exception {
		SolroNorDB db = open("select * from db_src order by id", entry("maria", "MYSQL", MARIA, "root"));
		// select * gives the seven columns of db_src, indexed from 1 as in JDBC.
		assertEquals(7, db.getFieldCount());
		assertEquals("amount", db.getFieldNameByIndex(4));
		int[] types = new int[7];
		for (int i = 0; i < 7; i++) {
			types[i] = db.getFieldTypeByIndex(i + 1);
		}
		// int, varchar, double, decimal, bigint, date, datetime
		assertEquals("[2, 10, 3, 9, 8, 4, 5]", java.util.Arrays.toString(types));

		assertTrue(db.next());
		assertEquals(1, db.getIntValueByIndex(1));
		assertEquals("甲", db.getStringValueByIndex(2));
		assertEquals(1.5, db.getDoubleValueByIndex(3));
		// The decimal is read as text through getValueByIndex with its type code 9, keeping both
		// decimals: 12.30, not 12.3.
		assertEquals("12.30", db.getValueByIndex(4, 9));
		assertEquals(10000000000L, db.getLongValueByIndex(5));
		// Dates come back as epoch milliseconds; born is midnight of that day in the JVM's time
		// zone, as java.sql.Date.valueOf gives it.
		long born = Date.valueOf("2024-01-02").getTime();
		assertEquals(born, db.getDateValueByIndex(6));
		// Read through getValueByIndex, the date becomes the decimal string of those same
		// milliseconds.
		assertEquals(String.valueOf(born), db.getValueByIndex(6, 4));
		assertEquals(Timestamp.valueOf("2024-01-02 03:04:05").getTime(), db.getDateTimeValueByIndex(7));
		// getIsNullByIndex takes the column's type code along with the index.
		assertFalse(db.getIsNullByIndex(7, 5));
		assertFalse(db.getIsNullByIndex(2, 10));

		// a NULL reads as "" (or 0), and is reported as null
		assertTrue(db.next());
		assertEquals("", db.getValueByIndex(2, 10));
		assertEquals(0, db.getDateTimeValueByIndex(7));
		assertTrue(db.getIsNullByIndex(7, 5));
		// Only two rows exist, so the third next is false.
		assertFalse(db.next());
		assertTrue(db.close());
		assertTrue(db.disConnect());
		assertFalse(db.isCacheObject());

		// a long national text column is read as text, not as a date
		db.rs = mock(ResultSet.class, RETURNS_DEEP_STUBS);
		// Deep stubs let the metadata call chain return LONGNVARCHAR for column 1 without a real
		// result set; the type code it maps to then drives getValueByIndex.
		when(db.rs.getMetaData().getColumnType(1)).thenReturn(Types.LONGNVARCHAR);
		when(db.rs.getString(1)).thenReturn("甲");
		assertEquals("甲", db.getValueByIndex(1, db.getFieldTypeByIndex(1)));
	}

	@Test
	void excelTxtAndXmlReadTheFirstTableOfALocalJsonFile() throws Exception {
		// Every value in the file is a JSON string, yet id and pay come back with number type
		// codes, so the codes are judged from the content.
		Path json = Files.writeString(dir.resolve("emp.json"),
				"{\"emp\":[{\"id\":\"1\",\"name\":\"甲\",\"pay\":\"1.5\"},{\"id\":\"2\",\"name\":\"乙\",\"pay\":\"2.5\"}]}");
		for (String type : new String[] { "Excel", "Txt", "Xml" }) {
			SolroNorDB db = open("", entry(type, type, json.toString(), ""));
			assertEquals(type, db.instance.getClass().getSimpleName());
			assertEquals(3, db.getFieldCount());
			int id = 0, name = 0, pay = 0;
			// Column order is not assumed; the indexes are found by name.
			for (int i = 1; i <= 3; i++) {
				switch (db.getFieldNameByIndex(i)) {
				case "id": id = i; break;
				case "name": name = i; break;
				default: pay = i;
				}
			}
			assertEquals(2, db.getFieldTypeByIndex(id));
			assertEquals(1, db.getFieldTypeByIndex(name));
			assertEquals(3, db.getFieldTypeByIndex(pay));
			assertTrue(db.next());
			// The second row is read after two calls to next.
			assertTrue(db.next());
			assertEquals(2, db.getIntValueByIndex(id), type);
			assertEquals("乙", db.getStringValueByIndex(name));
			assertEquals(2.5, db.getDoubleValueByIndex(pay));
			assertFalse(db.next());
			assertTrue(db.close());
			assertTrue(db.disConnect());
		}
		// the table is the first key of the file, and testing the file's path succeeds
		Path two = Files.writeString(dir.resolve("two.json"), "{\"dept\":[{\"no\":\"9\"}],\"emp\":[{\"id\":\"1\"},{\"id\":\"2\"}]}");
		for (String type : new String[] { "Excel", "Txt", "Xml" }) {
			SolroNorDB db = open("", entry(type, type, two.toString(), ""));
			// two.json's first key is dept, so the only field is no.
			assertEquals("no", db.getFieldNameByIndex(1), type);
			assertTrue(db.disConnect());
		}
		assertTrue(Excel.testConnection("Excel", two.toString(), "", ""));
		assertTrue(Txt.testConnection("Txt", two.toString(), "", ""));
		assertTrue(Xml.testConnection("Xml", two.toString(), "", ""));
		// a type that is neither built in nor a class of the package cannot connect
		SolroNorDB db = new SolroNorDB();
		// setConnObject loads the entries straight from JSON, with no file.
		db.setConnObject(com.alibaba.fastjson.JSONArray.parseArray("[" + entry("x", "NOSUCH", json.toString(), "") + "]"));
		// connect returns false for an unknown type instead of throwing.
		assertFalse(db.connect("x", json.toString()));
		// nor can an HTTP source that does not answer
		db.setConnObject(com.alibaba.fastjson.JSONArray.parseArray("[" + entry("web", "HTTP", "http://127.0.0.1:1/emp", "") + "]"));
		// Nothing is expected to listen on port 1 of this host, so the HTTP source fails to
		// connect.
		assertFalse(db.connect("web", "http://127.0.0.1:1/emp"));
	}

	@Test
	void vastbaseReadsPostgresql() throws Exception {
		SolroNorDB db = open("select * from efrs_data_vb", entry("vb", "VASTBASE", "jdbc:postgresql://127.0.0.1:5432/test", "postgres"));
		assertEquals("VASTBASE", db.instance.getClass().getSimpleName());
		// A PostgreSQL timestamp column maps to 5, the same code as a MySQL datetime.
		assertEquals(5, db.getFieldTypeByIndex(4));
		assertTrue(db.next());
		assertEquals(7, db.getIntValueByIndex(1));
		assertEquals("乙", db.getStringValueByIndex(2));
		assertEquals(2.5, db.getDoubleValueByIndex(3));
		assertEquals(Timestamp.valueOf("2024-05-06 07:08:09").getTime(), db.getDateTimeValueByIndex(4));
		assertEquals("乙", db.getValueByIndex(2, db.getFieldTypeByIndex(2)));
		assertFalse(db.getIsNullByIndex(2, 10));
		assertFalse(db.next());
		assertTrue(db.close());
		// The instance is kept in a local so that isCacheObject can be called on it after
		// disConnect.
		VASTBASE vb = (VASTBASE) db.instance;
		assertTrue(db.disConnect());
		assertFalse(vb.isCacheObject());
	}

	@Test
	void oceanbaseReadsMariadbWithTheOceanbaseDriver() throws Exception {
		// The OCEANBASE handler gets a jdbc:oceanbase URL yet reaches the same local database on
		// port 3306.
		SolroNorDB db = open("select id, name, big from db_src order by id",
				entry("ob", "OCEANBASE", "jdbc:oceanbase://127.0.0.1:3306/efrs_data_src", "root"));
		assertEquals("OCEANBASE", db.instance.getClass().getSimpleName());
		assertTrue(db.next());
		assertEquals(1, db.getIntValueByIndex(1));
		assertEquals("甲", db.getStringValueByIndex(2));
		assertEquals(10000000000L, db.getLongValueByIndex(3));
		assertEquals("甲", db.getValueByIndex(2, 10));
		assertFalse(db.getIsNullByIndex(2, 10));
		// The second row's NULL values are not read; next only confirms there are exactly two
		// rows.
		assertTrue(db.next());
		assertFalse(db.next());
		assertTrue(db.close());
		OCEANBASE ob = (OCEANBASE) db.instance;
		assertTrue(db.disConnect());
		assertFalse(ob.isCacheObject());
	}
}
