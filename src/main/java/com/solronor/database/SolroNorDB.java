/*
 * Puts several kinds of data source behind one cursor-style API. Named connection entries are
 * loaded from a JSON array into connObject. connect(connName, url) then opens a JDBC connection,
 * fetches JSON over HTTP GET, or reads a local JSON file, and open, next, the per-column getters
 * and close read the result row by row. For a type not listed in defaultDB, connect creates a
 * same-named class of this package by reflection, and while instance is set most methods forward
 * to it under the same name. HTTP or JSON data lives in httpResult, where each top-level key maps
 * to an array of row objects and indexNum marks the current row; a non-empty httpResult makes the
 * getters read it instead of rs. The static getTableName and testConnection open their own
 * short-lived connections and use none of the instance state.
 */
package com.solronor.database;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

import java.util.Base64;

public class SolroNorDB {
	/**
	 * Types handled inside this class. connect and getTableName treat any other type string as the
	 * simple name of a delegate class in this package.
	 */
	public static String[] defaultDB = {"SQLITE", "MYSQL", "POSTGRESQL", "SQL SERVER", "ORACLE", "SYBASE", "DB2",
			"INFORMIX", "HIVE", "SAP", "ODBC", "IGNITE", "JSON", "HTTP", "ACCESS", "EXCEL"};
	
	/**
	 * Set only by connect when the type is not in defaultDB. A non-null instance is the first
	 * check in nearly every cursor method and sends the call to the delegate by reflection.
	 * disConnect clears instance but leaves clz as it was.
	 */
	public Class clz;
	public Object instance;
	/**
	 * JDBC connection shared by open, getResultsByPage and getFieldNames. connect(connName, url)
	 * reuses it while it is open, and disConnect closes it and sets it back to null.
	 */
	public Connection connection = null;
	/**
	 * Current JDBC result set and statement. open and getResultsByPage replace both, getFieldNames
	 * replaces only rs, and next and the getters read whatever rs holds at the time.
	 */
	public ResultSet rs;
	public PreparedStatement ps;
	/**
	 * Connection entries keyed by each entry's "name" field. Loading again merges into this map,
	 * so an entry whose name repeats overwrites the earlier one.
	 */
	public JSONObject connObject = new JSONObject();
	/**
	 * Parsed body of an HTTP or JSON source. Only connect assigns it for those two types. Every
	 * getter treats size() > 0 as JSON mode, where each key is expected to map to an array of row
	 * objects.
	 */
	public JSONObject httpResult = new JSONObject();
	/**
	 * Path handed to a delegate's setConnFileName in connect, so the delegate can read the same
	 * entry file.
	 */
	public String connFileName;
	// Row cursor for HTTP/JSON sources
	public int indexNum = -1;
	/**
	 * Modification time of the entry file in milliseconds since the epoch. File.lastModified gives
	 * 0 when the file does not exist.
	 */
	public long lastUpdateTime = 0;
	
	/**
	 * Reads the whole file as UTF-8, parses it as a JSON array of entry objects and merges each
	 * one into connObject by name. Any failure, such as a missing file or bad JSON, returns false.
	 * connFileName and lastUpdateTime are already set by then, and entries added before the
	 * failure stay in the map.
	 */
	public boolean setConnFileName(String fileName) {
		try {
			connFileName = fileName;
			File jsonFile = new File(fileName);
			// Taken before the read, so the stored time matches the content that is about to be
			// loaded.
			lastUpdateTime = jsonFile.lastModified();
			FileInputStream fis = new FileInputStream(jsonFile);
			InputStreamReader inputStreamReader = new InputStreamReader(fis, "UTF-8");
			BufferedReader in = new BufferedReader(inputStreamReader);
			String str;
			StringBuffer sb = new StringBuffer();
			// Lines are joined with no separator, which is harmless for JSON except inside a
			// string value that spans lines.
			while((str = in.readLine()) != null) {
				sb.append(str);
			}
			in.close();
			String jsonText = sb.toString();
			
			JSONArray jsonArray = JSONArray.parseArray(jsonText);
			for (int i = 0; i < jsonArray.size(); i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				String name = object.getString("name");
				connObject.put(name, object);
			}
			
			return true;
		}catch (Exception e) {
			return false;
		}
	}
	public long getLastUpdateTime() {
		return lastUpdateTime;
	}
	
	/**
	 * Merges entries from an array already in memory, with the same overwrite-by-name rule.
	 * connFileName and lastUpdateTime are left as they were.
	 */
	public void setConnObject(JSONArray jsonArray) {
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject object = jsonArray.getJSONObject(i);
			String name = object.getString("name");
			connObject.put(name, object);
		}
	}
	
	/**
	 * Reads the entry file, looks only at the first entry's "type" and loads the matching driver
	 * class so DriverManager can find it. It does not fill connObject. An empty array makes
	 * getJSONObject(0) throw, so the method returns false, and it also returns false when the
	 * driver class is missing. Types with no branch here, such as JSON or HIVE, return true
	 * without loading anything.
	 */
	public boolean forClassWithFirst(String path) {
		try {
			File jsonFile = new File(path);
			FileInputStream fis = new FileInputStream(jsonFile);
			InputStreamReader inputStreamReader = new InputStreamReader(fis, "UTF-8");
			BufferedReader in = new BufferedReader(inputStreamReader);
			String str;
			StringBuffer sb = new StringBuffer();
			while((str = in.readLine()) != null) {
				sb.append(str);
			}
			in.close();
			String jsonText = sb.toString();
			
			JSONArray jsonArray = JSONArray.parseArray(jsonText);
			JSONObject object = jsonArray.getJSONObject(0);
			String type = object.getString("type");
			
			if ("SQLITE".equals(type)) {
				Class.forName("org.sqlite.JDBC");
			}else if ("ORACLE".equals(type)) {
				Class.forName("oracle.jdbc.driver.OracleDriver");
			}else if ("MYSQL".equals(type)) {
				Class.forName("com.mysql.cj.jdbc.Driver");
			}else if ("SQL SERVER".equals(type)) {
				Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
			}else if ("POSTGRESQL".equals(type)) {
				Class.forName("org.postgresql.Driver");
			}else if ("ODBC".equals(type)) {
				Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			}else if ("EXCEL".equals(type)) {
				Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			}else if ("ACCESS".equals(type)) {
				Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			}else if ("SAP".equals(type)) {
				Class.forName("com.sap.db.jdbc.Driver");
			}
			
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Arguments of the most recent connect(connName, url) call. connUrl is the url parameter, not
	 * the entry's stored "url".
	 */
	public String connUrl;
	public String connUserName;
	public String connPass;
	/**
	 * Credentials and type come from the named entry, but the address is the url parameter.
	 * connName must name a loaded entry, because the lookup and these reads run before the try
	 * block. Three paths follow: delegate, HTTP/JSON loaded into httpResult, or a JDBC connection.
	 */
	public boolean connect(String connName, String url) {
		JSONObject object = connObject.getJSONObject(connName);
		String username = object.getString("username");
		String password = object.getString("password");
		String type = object.getString("type");
		this.connUrl = url;
		this.connUserName = username;
		this.connPass = password;
		try {
			List<String> dbList = Arrays.asList(defaultDB);
			// Types not built in are delegated to a class of the same name in this package
			if (!dbList.contains(type)) {
				// The raw type string becomes the class name. For example, type "Foo" loads
				// com.solronor.database.Foo, which needs a public no-argument constructor for
				// newInstance.
				String className = "com.solronor.database." + type;
				clz = Class.forName(className);
				instance = clz.newInstance();
				Method setM = clz.getMethod("setConnFileName", new Class[] {String.class});
				// The delegate gets the same entry file path before its own connect runs, so it
				// can look up connName itself.
				setM.invoke(instance, new Object[] { this.connFileName });
				Method method = clz.getMethod("connect", new Class[] {String.class, String.class});
				// From here on, instance is non-null, so the cursor methods forward to the
				// delegate until disConnect.
				return (Boolean) method.invoke(instance, new Object[] { connName, url });
			}
			
			if ("HTTP".equals(type)) {
				// Resets the cursor so the first next() moves to row 0.
				indexNum = -1;
				HttpURLConnection httpConnection = null;
				InputStream is = null;
				BufferedReader br = null;
				String result = null;
				try {
					// Only spaces are escaped; URL does no encoding of its own, so other reserved
					// characters must already be encoded.
					url = url.replace(" ", "%20");
					URL httpUrl = new URL(url);
					httpConnection = (HttpURLConnection) httpUrl.openConnection();
					httpConnection.setRequestMethod("GET");
					// The connection attempt waits up to 15 seconds and each read up to 60
					// seconds.
					httpConnection.setConnectTimeout(15000);
					httpConnection.setReadTimeout(60000);
					httpConnection.connect();
					
					// Any status other than 200 leaves result null and httpResult unchanged, so
					// connect returns false.
					if (httpConnection.getResponseCode() == 200) {
						is = httpConnection.getInputStream();
						br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
						StringBuffer sbf = new StringBuffer();
						String temp = null;
						while ((temp = br.readLine()) != null) {
							sbf.append(temp);
							// The line breaks re-added here fall between JSON tokens and do not
							// change what parseObject reads.
							sbf.append("\r\n");
						}
						result = sbf.toString();
						// The body is parsed as a JSON object; its top-level keys are later read
						// as arrays of rows.
						httpResult = JSONObject.parseObject(result);
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (null != br) {
						try {
							br.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (null != is) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					httpConnection.disconnect();
				}
				// True only when a 200 body was read. Malformed URLs and I/O errors are printed
				// and end up here as false.
				return result != null;
			}else if ("JSON".equals(type)) {
				indexNum = -1;
				// For the JSON type the url is a local file path, read whole as UTF-8.
				File file = new File(url);
				String content = FileUtils.readFileToString(file, "UTF-8");
				httpResult = JSONObject.parseObject(content);
				return true;
			}else {
				// An open connection is reused as it is, so different credentials passed in a
				// later call have no effect until disConnect.
				if (this.connection == null || this.connection.isClosed()) {
					this.connection = DriverManager.getConnection(url, username, password);
					// Set only when a new connection is actually made. The Date round trip keeps
					// the same millisecond value that currentTimeMillis returned.
					long times = System.currentTimeMillis();
					Date date = new Date(times);
					lastConnectTime = date.getTime();
					return true;
				}else {
					return true;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Opens a JDBC connection directly from the given arguments and assigns it to connection
	 * unconditionally, unlike the named connect, which reuses an open one. Only the MySQL driver
	 * is loaded here, and only when the url contains "mysql"; lastConnectTime, instance and
	 * httpResult are left untouched. Any exception returns false.
	 */
	public boolean connect(String url, String username, String password) {
		try {
			if(url.contains("mysql")) {
				Class.forName("com.mysql.cj.jdbc.Driver");
			}
			connection = DriverManager.getConnection(url, username, password);
			return true;
		}catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Lists table and view names as a JSON string of the form {"total":n,"page":[...]}, or returns
	 * null on any exception. It picks a catalog query by type, lists keys for HTTP and JSON
	 * sources, or hands unknown types to the delegate's static method of the same signature.
	 */
	public static String getTableName(String type, String url, String username, String password, int page, int pageSize,
			String keyword) {
		JSONObject res = new JSONObject();
		JSONArray tables = new JSONArray();
		// The ODBC query is not run; that branch lists tables through DatabaseMetaData instead.
		String sql = null;
		if (type.equals("ORACLE")) {
			sql = "SELECT view_name AS TABLE_NAME FROM user_views UNION ALL SELECT owner || '.' || table_name AS TABLE_NAME FROM all_tables WHERE owner NOT IN ( 'SYS', 'SYSTEM', 'SYSMAN' ) ORDER BY TABLE_NAME";
		}else if (type.equals("SQL SERVER")) {
			sql = "SELECT NAME AS TABLE_NAME FROM sysobjects Where xtype='U' union all SELECT TABLE_NAME AS ViewName FROM INFORMATION_SCHEMA.VIEWS order by TABLE_NAME";
		}else if (type.equals("MYSQL")) {
			sql = "SELECT TABLE_NAME FROM information_schema.TABLES WHERE table_schema = ( SELECT DATABASE ( ) ) AND table_type = 'BASE TABLE' UNION ALL SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'VIEW' AND TABLE_SCHEMA = DATABASE ( ) ORDER BY TABLE_NAME";
		}else if (type.equals("POSTGRESQL")) {
			sql = "select TABLE_NAME from INFORMATION_SCHEMA.tables where table_type='BASE TABLE' and table_name not like 'pg_%' and table_name not like 'sql_%'";
		}else if (type.equals("SQLITE")) {
			sql = "SELECT name AS TABLE_NAME FROM sqlite_master WHERE type = 'view' UNION ALL SELECT NAME AS TABLE_NAME FROM sqlite_master WHERE type = 'table' ORDER BY TABLE_NAME";
		}else if (type.equals("ODBC")) {
			sql = "SELECT NAME AS TABLE_NAME FROM sqlite_master WHERE type='table'";
		}else if (type.equals("SAP")) {
			sql = "select OBJECT_NAME AS TABLE_NAME from objects WHERE schema_name='_SYS_BIC'";
		}
		try {
			List<String> dbs = Arrays.asList(defaultDB);
			if (!dbs.contains(type)) {
				String className = "com.solronor.database." + type;
				Class clazz = Class.forName(className);
				Method getTableM = clazz.getMethod("getTableName", new Class[]{String.class, String.class, String.class, String.class, int.class, int.class, String.class});
				// invoke uses a null receiver, so the delegate's getTableName must be static.
				return (String) getTableM.invoke(null, new Object[] {type, url, username, password, page, pageSize, keyword });
			}
			if ("SQLITE".equals(type)) {
				Class.forName("org.sqlite.JDBC");
			}else if ("ORACLE".equals(type)) {
				Class.forName("oracle.jdbc.driver.OracleDriver");
			}else if ("MYSQL".equals(type)) {
				Class.forName("com.mysql.cj.jdbc.Driver");
			}else if ("SQL SERVER".equals(type)) {
				Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
			}else if ("POSTGRESQL".equals(type)) {
				Class.forName("org.postgresql.Driver");
			}else if ("ODBC".equals(type)) {
				Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			}else if ("EXCEL".equals(type)) {
				Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			}else if ("ACCESS".equals(type)) {
				Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			}else if ("SAP".equals(type)) {
				Class.forName("com.sap.db.jdbc.Driver");
			}
			
			if ("ODBC".equals(type)) {
				// Connects with the url alone, without credentials. Column 3 of getTables is
				// TABLE_NAME, and the keyword match there is case-sensitive.
				Connection connection = DriverManager.getConnection(url);
				Statement stmt = connection.createStatement();
				DatabaseMetaData dbmd = connection.getMetaData();
				ResultSet rs = dbmd.getTables(null, null, "%", null);
				while(rs.next()) {
					String tableName = rs.getString(3);
					if (keyword != null) {
						if (tableName.contains(keyword)) {
							tables.add(tableName);
						}
					}else {
						tables.add(tableName);
					}
				}
				stmt.close();
				connection.close();
				
				JSONArray pageArray = new JSONArray();
				// page is 1-based. For example, page 2 with pageSize 10 covers indices 10 to 19;
				// with 15 names it returns the 5 names at 10 to 14, and total is 15.
				int start = pageSize * (page - 1);
				int end = pageSize * page;
				for (int i = start; i < end; i++) {
					if (i < tables.size()) {
						String tableName = tables.getString(i);
						pageArray.add(tableName);
					}
				}
				res.put("total", tables.size());
				res.put("page", pageArray);
			}else if ("HTTP".equals(type)) {
				HttpURLConnection connection = null;
				InputStream is = null;
				BufferedReader br = null;
				String result = null;
				try {
					url = url.replace(" ", "%20");
					URL httpUrl = new URL(url);
					connection = (HttpURLConnection) httpUrl.openConnection();
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(60000);
					connection.setRequestProperty("Content-Type", "application/json");
					connection.connect();

					if (connection.getResponseCode() == 200) {
						is = connection.getInputStream();

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int len = 0;
						while ((len = is.read(buffer)) != -1) {
							baos.write(buffer, 0, len);
						}

						// ByteArrayOutputStream.toString() decodes with the platform default
						// charset.
						result = baos.toString();
						
						JSONObject resultObject = JSONObject.parseObject(result);
						Set<String> keys = resultObject.keySet();
						Iterator<String> iterator = keys.iterator();
						while (iterator.hasNext()) {
							tables.add(iterator.next());
						}
						res.put("total", 1);
						res.put("page", tables);
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (null != br) {
						try {
							br.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (null != is) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					connection.disconnect();
				}
			}else if ("JSON".equals(type)) {
				// url is a file path here. Its top-level keys are reported the same way as in the
				// HTTP branch.
				File file = new File(url);
				String content = FileUtils.readFileToString(file, "UTF-8");
				JSONObject resultObject = JSONObject.parseObject(content);
				Set<String> keys = resultObject.keySet();
				Iterator<String> iterator = keys.iterator();
				while (iterator.hasNext()) {
					tables.add(iterator.next());
				}
				res.put("total", 1);
				res.put("page", tables);
			}else {
				// Runs the catalog query with the given credentials and closes everything before
				// paging. The keyword matches as given or upper-cased: "ord" matches "orders" and
				// "ORDERS" but not "Orders". Without a keyword, empty names are skipped.
				Connection connection = DriverManager.getConnection(url, username, password);
				PreparedStatement ps = connection.prepareStatement(sql);
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					String tableName = rs.getString("TABLE_NAME");
					if (keyword != null) {
						if (tableName.contains(keyword) || tableName.contains(keyword.toUpperCase())) {
							tables.add(tableName);
						}
					}else {
						if (!tableName.isEmpty()) {
							tables.add(tableName);
						}
					}
				}
				rs.close();
				ps.close();
				connection.close();

				JSONArray pageArray = new JSONArray();
				int start = pageSize * (page - 1);
				int end = pageSize * page;
				for (int i = start; i < end; i++) {
					if (i < tables.size()) {
						String tableName = tables.getString(i);
						pageArray.add(tableName);
					}
				}
				res.put("total", tables.size());
				res.put("page", pageArray);
			}
			return res.toJSONString();
		}catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns {"total", "list"} for the connected source, or null on an exception. JDBC sources
	 * need an open connection from connect. count caps the rows returned, while total counts all
	 * rows: with 50 matching rows and count 10, total is 50 and list holds 10 row maps.
	 */
	public JSONObject getResultsByPage(String connName, String sql, int count) {
		JSONObject object = connObject.getJSONObject(connName);
		String type = object.getString("type");
		JSONObject res = new JSONObject();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			if ("SQLITE".equals(type)) {
				Class.forName("org.sqlite.JDBC");
			}else if ("ORACLE".equals(type)) {
				Class.forName("oracle.jdbc.driver.OracleDriver");
			}else if ("MYSQL".equals(type)) {
				Class.forName("com.mysql.cj.jdbc.Driver");
			}else if ("SQL SERVER".equals(type)) {
				Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
			}else if ("POSTGRESQL".equals(type)) {
				Class.forName("org.postgresql.Driver");
			}else if ("ODBC".equals(type)) {
				Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			}else if ("EXCEL".equals(type)) {
				Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			}else if ("ACCESS".equals(type)) {
				Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			}else if ("SAP".equals(type)) {
				Class.forName("com.sap.db.jdbc.Driver");
			}
			
			// The delegate check runs after the driver loading above, and it depends on instance,
			// not on the entry's type.
			if (instance != null) {
				Method method = clz.getMethod("getResultsByPage", new Class[] {String.class, String.class, int.class});
				return (JSONObject) method.invoke(instance, new Object[] { connName, sql, count });
			}else {
				if (!"HTTP".equals(type) && !"JSON".equals(type)) {
					int total = 0;
					// sql is wrapped as a derived table, so it must be valid as a subquery; a
					// trailing semicolon, for example, breaks the count query.
					String totalSql = "select count(*) from ("+sql+") A";
					PreparedStatement ps1 = connection.prepareStatement(totalSql);
					ResultSet rs1 = ps1.executeQuery();
					while (rs1.next()) {
						total = rs1.getInt(1);
					}
					res.put("total", total);
					
					// Stores the statement and result set in the shared fields, replacing any
					// cursor that open left there.
					ps = connection.prepareStatement(sql);
					rs = ps.executeQuery();
					ResultSetMetaData metaData = rs.getMetaData();
					// With count at 0 or below, the list is empty while total is still set.
					while (rs.next() && count > 0) {
						Map<String, Object> map = new LinkedHashMap<String, Object>();
						int cols_len = metaData.getColumnCount();
						for (int i = 0; i < cols_len; i++) {
							// Uses the column label so aliases become map keys, and falls back to
							// the plain name when no label is given.
							String col_name = metaData.getColumnLabel(i + 1);
							if (col_name == null) {
								col_name = metaData.getColumnName(i + 1);
							}
							Object col_value = rs.getObject(i + 1);
							// Every value becomes a string and SQL NULL becomes "", so callers
							// cannot tell NULL from an empty string.
							col_value = col_value == null ? "" : col_value.toString();
							map.put(col_name, col_value);
						}
						list.add(map);
						count--;
					}
					res.put("list", list);
				}else {
					// Each top-level key must map to an array of objects. total is overwritten per
					// key, so with several keys it reflects the last one, while list gathers up to
					// count rows from every array. Rows are HashMaps holding the original JSON
					// values, not strings.
					Set<String> parentKeys = httpResult.keySet();
					Iterator<String> iterator = parentKeys.iterator();
					while (iterator.hasNext()) {
						String key = iterator.next();
						JSONArray value = httpResult.getJSONArray(key);
						res.put("total", value.size());
						
						for (int i = 0; i < count; i++) {
							Map<String, Object> map = new HashMap<>();
							if (i < value.size()) {
								JSONObject object1 = value.getJSONObject(i);
								// A null array element still adds a row, as an empty map.
								if (object1 != null) {
									Iterator<String> item1Iterator = object1.keySet().iterator();
									while (item1Iterator.hasNext()) {
										String key1 = item1Iterator.next();
										map.put(key1, object1.get(key1));
									}
								}
								list.add(map);
							}
						}
						res.put("list", list);
					}
				}
				return res;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Checks that a source is reachable without keeping anything open. JDBC types load their
	 * driver, then open and close a connection. HTTP succeeds on a 200 response whose body parses,
	 * and JSON succeeds when the file can be read. Any exception returns false.
	 */
	public static boolean testConnection(String type, String url, String username, String password) {
		Connection connection = null;
		try {
			if ("SQLITE".equals(type)) {
				Class.forName("org.sqlite.JDBC");
			}else if ("ORACLE".equals(type)) {
				Class.forName("oracle.jdbc.driver.OracleDriver");
			}else if ("MYSQL".equals(type)) {
				Class.forName("com.mysql.cj.jdbc.Driver");
			}else if ("SQL SERVER".equals(type)) {
				Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
			}else if ("POSTGRESQL".equals(type)) {
				Class.forName("org.postgresql.Driver");
			}else if ("ODBC".equals(type)) {
				Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			}else if ("EXCEL".equals(type)) {
				Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			}else if ("ACCESS".equals(type)) {
				Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			}else if ("HTTP".equals(type)) {
				url = url.replace(" ", "%20");
				HttpURLConnection httpConnection = null;
				InputStream is = null;
				BufferedReader br = null;
				try {
					if ("HTTP".equals(type) && url.contains("?")) {
						String[] urls = url.split("\\?");
						url = urls[0];
					}
					URL httpUrl = new URL(url);
					httpConnection = (HttpURLConnection) httpUrl.openConnection();
					httpConnection.setRequestMethod("GET");
					httpConnection.setConnectTimeout(15000);
					httpConnection.setReadTimeout(60000);
					httpConnection.connect();

					if (httpConnection.getResponseCode() == 200) {
						is = httpConnection.getInputStream();
						br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
						StringBuffer sbf = new StringBuffer();
						String temp = null;
						while ((temp = br.readLine()) != null) {
							sbf.append(temp);
							sbf.append("\r\n");
						}
						String result = sbf.toString();
						// The parsed value is discarded; only the parse matters. A parse failure
						// throws, and the outer catch returns false.
						JSONObject.parseObject(result);
					}else {
						return false;
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					return false;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				} finally {
					if (null != br) {
						try {
							br.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (null != is) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					httpConnection.disconnect();
				}
				return true;
			}else if ("JSON".equals(type)) {
				File file = new File(url);
				// The content is discarded; success only means the file could be read as UTF-8.
				FileUtils.readFileToString(file, "UTF-8");
				return true;
			}else if ("SYBASE".equals(type)) {
				Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			}else if ("DB2".equals(type)) {
				Class.forName("com.ibm.db2.jcc.DB2Driver");
			}else if ("INFORMIX".equals(type)) {
				Class.forName("com.informix.jdbc.IfxDriver");
			}else if ("HIVE".equals(type)) {
				Class.forName("org.apache.hive.jdbc.HiveDriver");
			}else if ("SAP".equals(type)) {
				Class.forName("com.sap.db.jdbc.Driver");
			}else if ("ODBC".equals(type)) {
				Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			}else if ("EXCEL".equals(type)) {
				Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			}else if ("ACCESS".equals(type)) {
				Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			}else if ("IGNITE".equals(type)) {
				Class.forName("org.apache.ignite.IgniteJdbcDriver");
			}
			
			// A type without a branch above reaches here with no driver loaded by this method, so
			// it depends on a driver that is already registered.
			connection = DriverManager.getConnection(url, username, password);
			connection.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns column names as a JSON array string, or null on failure. JSON mode reads the keys of
	 * row 0 of each top-level array, appending them in turn, so an empty array fails. JDBC runs
	 * sqlStr and stores its result set in rs, which replaces the current cursor.
	 */
	public String getFieldNames(String sqlStr) {
		JSONArray names = new JSONArray();
		try {
			if (instance != null) {
				Method method = clz.getMethod("getFieldNames", new Class[] {String.class});
				return (String) method.invoke(instance, new Object[] { sqlStr });
			}else {
				if (httpResult.size() > 0) {
					Iterator<String> iterator = httpResult.keySet().iterator();
					while (iterator.hasNext()) {
						String key = iterator.next();
						JSONArray value = httpResult.getJSONArray(key);
						JSONObject item = value.getJSONObject(0);
						Iterator<String> itemIterator = item.keySet().iterator();
						while(itemIterator.hasNext()) {
							names.add(itemIterator.next());
						}
					}
				}else {
					PreparedStatement ps = connection.prepareStatement(sqlStr);
					rs = ps.executeQuery();
					ResultSetMetaData data = rs.getMetaData();
					for (int i = 1; i <= data.getColumnCount(); i++) {
						String columnName = data.getColumnLabel(i);
						names.add(columnName);
					}
				}
			}
		} catch (Exception e) {
			return null;
		}
		
		return names.toString();
	}
	
	/**
	 * JSON mode walks only the first key's array. With 3 rows, indexNum goes from -1 to 0, 1 and
	 * 2, and the fourth call returns false without moving. JDBC delegates to rs.next(), and any
	 * exception, such as having no result set, returns false.
	 */
	public boolean next() {
		try {
			if (instance != null) {
				Method method = clz.getMethod("next");
				return (Boolean) method.invoke(instance);
			}else {
				if (httpResult.size() > 0) {
					Iterator<String> iterator = httpResult.keySet().iterator();
					if (iterator.hasNext()) {
						String key = iterator.next();
						JSONArray value = httpResult.getJSONArray(key);
						if (indexNum < value.size() - 1) {
							indexNum++;
							return true;
						}
						return false;
					}else {
						return false;
					}
				}else {
					return rs.next();
				}
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Maps a 1-based column to the type code that getValueByIndex and getIsNullByIndex accept, and
	 * returns 0 on error. In JSON mode the code is guessed from the current row's value text.
	 */
	public int getFieldTypeByIndex(int index) {
		try {
			if (instance != null) {
				Method method = clz.getMethod("getFieldTypeByIndex", new Class[] {int.class});
				return (Integer) method.invoke(instance, new Object[] { index });
			}else {
				if (httpResult.size() > 0) {
					int type = 1;
					Iterator<String> iterator = httpResult.keySet().iterator();
					while (iterator.hasNext()) {
						String key = iterator.next();
						JSONArray value = httpResult.getJSONArray(key);
						// Before the first next(), indexNum is -1, so this lookup throws and the
						// method returns 0.
						JSONObject item = value.getJSONObject(indexNum);
						Iterator<String> itemIterator = item.keySet().iterator();
						int i = 1;
						while(itemIterator.hasNext()) {
							String key1 = itemIterator.next();
							String value1 = item.getString(key1);
							// The code follows the text: "42" gives 2, "4.2" gives 3 and "abc"
							// gives 1. "9999999999" overflows int and falls through to 3. A null
							// value fails both parses and gives 1.
							if (i == index) {
								try {
									Integer.parseInt(value1);
									type = 2;
								}catch (Exception e) {
									try {
										Double.parseDouble(value1);
										type = 3;
									}catch (Exception e1) {
										type = 1;
									}
								}finally {
									// Returning in finally hands back the code set by whichever
									// branch ran. An index past the last column ends the loops and
									// returns the default of 1.
									return type;
								}
							}
							i++;
						}
					}
					return type;
				}else {
					ResultSetMetaData data = rs.getMetaData();
					int columnType = data.getColumnType(index);
					// CHAR and the long text types map to 1, while VARCHAR, NVARCHAR and NCHAR map
					// to 10. Types not listed, such as BINARY, also fall back to 1.
					if(columnType == Types.CHAR || columnType == Types.LONGVARCHAR || columnType == Types.LONGNVARCHAR) {
						return 1;
					}else if(columnType == Types.BIT || columnType == Types.TINYINT || columnType == Types.SMALLINT || columnType == Types.INTEGER) {
						return 2;
					}else if(columnType == Types.DOUBLE || columnType == Types.FLOAT || columnType == Types.REAL) {
						return 3;
					}else if(columnType == Types.DATE) {
						return 4;
					}else if(columnType == Types.TIME || columnType == Types.TIMESTAMP) {
						return 5;
					}else if(columnType == Types.BOOLEAN) {
						return 6;
					}else if(columnType == Types.LONGVARBINARY) {
						return 7;
					}else if(columnType == Types.DECIMAL || columnType == Types.NUMERIC) {
						return 9;
					}else if(columnType == Types.BIGINT) {
						return 8;
					}else if(columnType == Types.NVARCHAR || columnType == Types.VARCHAR || columnType == Types.NCHAR) {
						return 10;
					}else if(columnType == Types.CLOB) {
						return 11;
					}else {
						return 1;
					}
				}
			}
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Returns a column's label, or null when the index is out of range or on error. In JSON mode
	 * the nth key of row 0 is used, in that object's own iteration order.
	 */
	public String getFieldNameByIndex(int index) {
		try {
			if (instance != null) {
				Method method = clz.getMethod("getFieldNameByIndex", new Class[] {int.class});
				return (String) method.invoke(instance, new Object[] { index });
			}else {
				if (httpResult.size() > 0) {
					String fieldName = null;
					Iterator<String> iterator = httpResult.keySet().iterator();
					while (iterator.hasNext()) {
						String key = iterator.next();
						JSONArray value = httpResult.getJSONArray(key);
						JSONObject item = value.getJSONObject(0);
						Iterator<String> itemIterator = item.keySet().iterator();
						int i = 1;
						while(itemIterator.hasNext()) {
							String key1 = itemIterator.next();
							if (i == index) {
								return key1;
							}
							i++;
						}
					}
					return fieldName;
				}else {
					ResultSetMetaData data = rs.getMetaData();
					return data.getColumnLabel(index);
				}
			}
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns a value as text under the given type code, or null on error. JSON mode ignores the
	 * code and returns the current row's nth value as a string, or null if there is no such
	 * column. In JDBC mode most codes use getString with NULL turned into "", and codes outside 1
	 * to 10 return null.
	 */
	public String getValueByIndex(int index, int type) {
		try {
			if (instance != null) {
				Method method = clz.getMethod("getValueByIndex", new Class[] {int.class, int.class});
				return (String) method.invoke(instance, new Object[] { index, type });
			}else {
				if (httpResult.size() > 0) {
					String result = null;
					Iterator<String> iterator = httpResult.keySet().iterator();
					while (iterator.hasNext()) {
						String key = iterator.next();
						JSONArray value = httpResult.getJSONArray(key);
						JSONObject item = value.getJSONObject(indexNum);
						Iterator<String> itemIterator = item.keySet().iterator();
						int i = 1;
						while(itemIterator.hasNext()) {
							String key1 = itemIterator.next();
							String value1 = item.getString(key1);
							if (i == index) {
								return value1;
							}
							i++;
						}
					}
					return result;
				}else {
					if (type == 1) {
						String value = rs.getString(index);
						return value == null ? "" : value;
					}else if (type == 2) {
						String value = rs.getString(index);
						return value == null ? "" : value;
					}else if (type == 3) {
						String value = rs.getString(index);
						return value == null ? "" : value;
					}else if (type == 4) {
						// Dates and times become epoch milliseconds; a value one second after the
						// epoch returns "1000".
						Timestamp timestamp = rs.getTimestamp(index);
						if (timestamp == null) {
							return "";
						}
						long time = timestamp.getTime();
						return String.valueOf(time);
					}else if (type == 5) {
						Timestamp timestamp = rs.getTimestamp(index);
						if (timestamp == null) {
							return "";
						}
						long time = timestamp.getTime();
						return String.valueOf(time);
					}else if (type == 6) {
						// getString is read twice: once for the null check and once for the
						// result.
						return rs.getString(index) == null ? "" : rs.getString(index);
					}else if (type == 7) {
						Blob blob = rs.getBlob(index);
						InputStream blobStream = blob.getBinaryStream();
						ByteArrayOutputStream output = new ByteArrayOutputStream();
				        byte[] buffer = new byte[100];
				        int n = 0;
				        while (-1 != (n = blobStream.read(buffer))) {
				            output.write(buffer, 0, n);
				        }
						// The MIME encoder breaks the Base64 text into 76-character lines
						// separated by CRLF.
						return Base64.getMimeEncoder().encodeToString(output.toByteArray());
					}else if (type == 8) {
						String value = rs.getString(index);
						return value == null ? "" : value;
					}else if (type == 9) {
						String value = rs.getString(index);
						return value == null ? "" : value;
					}else if (type == 10) {
						String value = rs.getString(index);
						return value == null ? "" : value;
					}else {
						return null;
					}
				}
			}
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Mirrors getValueByIndex but reports whether the value is null. Errors, codes outside 1 to 10
	 * and JSON columns that do not exist all give true. In JSON mode only an explicit JSON null,
	 * or a missing key, counts as null.
	 */
	public boolean getIsNullByIndex(int index, int type) {
		try {
			if (instance != null) {
				Method method = clz.getMethod("getIsNullByIndex", new Class[] {int.class, int.class});
				return (Boolean) method.invoke(instance, new Object[] { index, type });
			}else {
				if (httpResult.size() > 0) {
					String result = null;
					Iterator<String> iterator = httpResult.keySet().iterator();
					while (iterator.hasNext()) {
						String key = iterator.next();
						JSONArray value = httpResult.getJSONArray(key);
						JSONObject item = value.getJSONObject(indexNum);
						Iterator<String> itemIterator = item.keySet().iterator();
						int i = 1;
						while(itemIterator.hasNext()) {
							String key1 = itemIterator.next();
							String value1 = item.getString(key1);
							if (i == index) {
								return value1 == null ? true : false;
							}
							i++;
						}
					}
					return true;
				}else {
					if (type == 1) {
						String value = rs.getString(index);
						return value == null ? true : false;
					}else if (type == 2) {
						String value = rs.getString(index);
						return value == null ? true : false;
					}else if (type == 3) {
						String value = rs.getString(index);
						return value == null ? true : false;
					}else if (type == 4) {
						Timestamp timestamp = rs.getTimestamp(index);
						if (timestamp == null) {
							return true;
						}else {
							return false;
						}
					}else if (type == 5) {
						Timestamp timestamp = rs.getTimestamp(index);
						if (timestamp == null) {
							return true;
						}else {
							return false;
						}
					}else if (type == 6) {
						return rs.getString(index) == null ? true : false;
					}else if (type == 7) {
						Blob blob = rs.getBlob(index);
						return blob == null ? true : false;
					}else if (type == 8) {
						String value = rs.getString(index);
						return value == null ? true : false;
					}else if (type == 9) {
						String value = rs.getString(index);
						return value == null ? true : false;
					}else if (type == 10) {
						String value = rs.getString(index);
						return value == null ? true : false;
					}else {
						return true;
					}
				}
			}
		} catch (Exception e) {
			return true;
		}
	}
	
	/**
	 * JSON mode parses the current row's nth value as int. Text that is not an int, or a column
	 * that does not exist, throws and returns 0. In JDBC mode, getInt returns 0 for SQL NULL.
	 */
	public int getIntValueByIndex(int index) {
		try {
			if (instance != null) {
				Method method = clz.getMethod("getIntValueByIndex", new Class[] {int.class});
				return (Integer) method.invoke(instance, new Object[] { index });
			}else {
				if (httpResult.size() > 0) {
					String result = null;
					Iterator<String> iterator = httpResult.keySet().iterator();
					while (iterator.hasNext()) {
						String key = iterator.next();
						JSONArray value = httpResult.getJSONArray(key);
						JSONObject item = value.getJSONObject(indexNum);
						Iterator<String> itemIterator = item.keySet().iterator();
						int i = 1;
						while(itemIterator.hasNext()) {
							String key1 = itemIterator.next();
							String value1 = item.getString(key1);
							if (i == index) {
								return Integer.parseInt(value1);
							}
							i++;
						}
					}
					return Integer.parseInt(result);
				}else {
					return rs.getInt(index);
				}
			}
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Same lookup as getIntValueByIndex, with a long parse; failures and missing columns give 0.
	 */
	public long getLongValueByIndex(int index) {
		try {
			if (instance != null) {
				Method method = clz.getMethod("getLongValueByIndex", new Class[] {int.class});
				return (Long) method.invoke(instance, new Object[] { index });
			}else {
				if (httpResult.size() > 0) {
					String result = null;
					Iterator<String> iterator = httpResult.keySet().iterator();
					while (iterator.hasNext()) {
						String key = iterator.next();
						JSONArray value = httpResult.getJSONArray(key);
						JSONObject item = value.getJSONObject(indexNum);
						Iterator<String> itemIterator = item.keySet().iterator();
						int i = 1;
						while(itemIterator.hasNext()) {
							String key1 = itemIterator.next();
							String value1 = item.getString(key1);
							if (i == index) {
								return Long.parseLong(value1);
							}
							i++;
						}
					}
					return Long.parseLong(result);
				}else {
					return rs.getLong(index);
				}
			}
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Same lookup, with a double parse; failures and missing columns give 0.0.
	 */
	public double getDoubleValueByIndex(int index) {
		try {
			if (instance != null) {
				Method method = clz.getMethod("getDoubleValueByIndex", new Class[] {int.class});
				return (Double) method.invoke(instance, new Object[] { index });
			}else {
				if (httpResult.size() > 0) {
					String result = null;
					Iterator<String> iterator = httpResult.keySet().iterator();
					while (iterator.hasNext()) {
						String key = iterator.next();
						JSONArray value = httpResult.getJSONArray(key);
						JSONObject item = value.getJSONObject(indexNum);
						Iterator<String> itemIterator = item.keySet().iterator();
						int i = 1;
						while(itemIterator.hasNext()) {
							String key1 = itemIterator.next();
							String value1 = item.getString(key1);
							if (i == index) {
								return Double.parseDouble(value1);
							}
							i++;
						}
					}
					return Double.parseDouble(result);
				}else {
					return rs.getDouble(index);
				}
			}
		} catch (Exception e) {
			return 0.0;
		}
	}
	
	/**
	 * If the delegate has no getStringValueByIndex, or its call fails, the delegate's
	 * getValueByIndex is tried with type code 1. JDBC returns getString as is, so SQL NULL stays
	 * null here, unlike the "" from getValueByIndex.
	 */
	public String getStringValueByIndex(int index) {
		try {
			if (instance != null) {
				try {
					Method method = clz.getMethod("getStringValueByIndex", new Class[] {int.class});
					return (String) method.invoke(instance, new Object[] { index });
				}catch (Exception e) {
					Method method = clz.getMethod("getValueByIndex", new Class[] {int.class, int.class});
					return (String) method.invoke(instance, new Object[] { index, 1 });
				}
			}else {
				if (httpResult.size() > 0) {
					String result = null;
					Iterator<String> iterator = httpResult.keySet().iterator();
					while (iterator.hasNext()) {
						String key = iterator.next();
						JSONArray value = httpResult.getJSONArray(key);
						JSONObject item = value.getJSONObject(indexNum);
						Iterator<String> itemIterator = item.keySet().iterator();
						int i = 1;
						while(itemIterator.hasNext()) {
							String key1 = itemIterator.next();
							String value1 = item.getString(key1);
							if (i == index) {
								return value1;
							}
							i++;
						}
					}
					return result;
				}else {
					return rs.getString(index);
				}
			}
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * The strings are turned into bytes with the platform default charset, in both the delegate
	 * and the JSON paths. The delegate fallback works as in getStringValueByIndex, and JDBC
	 * returns getBytes directly.
	 */
	public byte[] getBytesValueByIndex(int index) {
		try {
			if (instance != null) {
				try {
					Method method = clz.getMethod("getBytesValueByIndex", new Class[] {int.class});
					String res = (String) method.invoke(instance, new Object[] { index });
					return res.getBytes();
				}catch (Exception e) {
					Method method = clz.getMethod("getValueByIndex", new Class[] {int.class, int.class});
					String res = (String) method.invoke(instance, new Object[] { index, 1 });
					return res.getBytes();
				}
			}else {
				if (httpResult.size() > 0) {
					Iterator<String> iterator = httpResult.keySet().iterator();
					while (iterator.hasNext()) {
						String key = iterator.next();
						JSONArray value = httpResult.getJSONArray(key);
						JSONObject item = value.getJSONObject(indexNum);
						Iterator<String> itemIterator = item.keySet().iterator();
						int i = 1;
						while(itemIterator.hasNext()) {
							String key1 = itemIterator.next();
							String value1 = item.getString(key1);
							if (i == index) {
								return value1.getBytes();
							}
							i++;
						}
					}
					return null;
				}else {
					return rs.getBytes(index);
				}
			}
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Boolean.parseBoolean is true only for "true" in any case, so missing columns and other text
	 * give false.
	 */
	public boolean getBooleanValueByIndex(int index) {
		try {
			if (instance != null) {
				Method method = clz.getMethod("getBooleanValueByIndex", new Class[] {int.class});
				return (Boolean) method.invoke(instance, new Object[] { index });
			}else {
				if (httpResult.size() > 0) {
					String result = null;
					Iterator<String> iterator = httpResult.keySet().iterator();
					while (iterator.hasNext()) {
						String key = iterator.next();
						JSONArray value = httpResult.getJSONArray(key);
						JSONObject item = value.getJSONObject(indexNum);
						Iterator<String> itemIterator = item.keySet().iterator();
						int i = 1;
						while(itemIterator.hasNext()) {
							String key1 = itemIterator.next();
							String value1 = item.getString(key1);
							if (i == index) {
								return Boolean.parseBoolean(value1);
							}
							i++;
						}
					}
					return Boolean.parseBoolean(result);
				}else {
					return rs.getBoolean(index);
				}
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * JSON mode expects the value to already be epoch milliseconds as text. JDBC turns getDate
	 * into milliseconds, with NULL giving 0.
	 */
	public long getDateValueByIndex(int index) {
		try {
			if (instance != null) {
				Method method = clz.getMethod("getDateValueByIndex", new Class[] {int.class});
				return (Long) method.invoke(instance, new Object[] { index });
			}else {
				if (httpResult.size() > 0) {
					String result = null;
					Iterator<String> iterator = httpResult.keySet().iterator();
					while (iterator.hasNext()) {
						String key = iterator.next();
						JSONArray value = httpResult.getJSONArray(key);
						JSONObject item = value.getJSONObject(indexNum);
						Iterator<String> itemIterator = item.keySet().iterator();
						int i = 1;
						while(itemIterator.hasNext()) {
							String key1 = itemIterator.next();
							String value1 = item.getString(key1);
							if (i == index) {
								return Long.parseLong(value1);
							}
							i++;
						}
					}
					return Long.parseLong(result);
				}else {
					Date date = rs.getDate(index);
					return date == null ? 0 : date.getTime();
				}
			}
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Same as getDateValueByIndex but reads a Timestamp, so the time of day is kept.
	 */
	public long getDateTimeValueByIndex(int index) {
		try {
			if (instance != null) {
				Method method = clz.getMethod("getDateTimeValueByIndex", new Class[] {int.class});
				return (Long) method.invoke(instance, new Object[] { index });
			}else {
				if (httpResult.size() > 0) {
					String result = null;
					Iterator<String> iterator = httpResult.keySet().iterator();
					while (iterator.hasNext()) {
						String key = iterator.next();
						JSONArray value = httpResult.getJSONArray(key);
						JSONObject item = value.getJSONObject(indexNum);
						Iterator<String> itemIterator = item.keySet().iterator();
						int i = 1;
						while(itemIterator.hasNext()) {
							String key1 = itemIterator.next();
							String value1 = item.getString(key1);
							if (i == index) {
								return Long.parseLong(value1);
							}
							i++;
						}
					}
					return Long.parseLong(result);
				}else {
					Timestamp time = rs.getTimestamp(index);
					return time == null ? 0 : time.getTime();
				}
			}
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Reads straight from rs, with no delegate or JSON path. The buffer is sized from
	 * blob.length(), and the loop repeats because read may return fewer bytes than asked; it stops
	 * when the array is full or the stream ends. A NULL blob gives null.
	 */
	public byte[] getBlobValueByIndex(int index) {
		try {
			Blob blob = rs.getBlob(index);
			InputStream is = new BufferedInputStream(blob.getBinaryStream());
			byte[] bytes = new byte[(int)blob.length()];
			int len = bytes.length;
			int offset = 0;
			int read = 0;
			while (offset < len && (read=is.read(bytes, offset, len-offset)) >= 0) {
				offset += read;
			}
			return bytes;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Reads the whole CLOB as characters and returns it encoded as UTF-8. No delegate or JSON path
	 * is used, and a NULL CLOB gives null.
	 */
	public byte[] getClobValueByIndex(int index) {
		try {
			Clob clob = rs.getClob(index);
			Reader reader = clob.getCharacterStream();
			BufferedReader br = new BufferedReader(reader);
			StringBuilder stringBuilder = new StringBuilder();
			char[] buffer = new char[1024];
			int bytesRead;
			while ((bytesRead = br.read(buffer)) != -1) {
				stringBuilder.append(buffer, 0, bytesRead);
			}
			String str = stringBuilder.toString();
			return str.getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Starts a row cursor for sql. A delegate handles it entirely, and JSON mode returns true
	 * without running sql, because the data loaded at connect is the result. JDBC prepares the
	 * query, passes fetchSize as a hint for rows per round trip, and stores the new statement and
	 * result set, which close() later releases.
	 */
	public boolean open(String sql, int fetchSize) {
		try {
			if (instance != null) {
				Method method = clz.getMethod("open", new Class[] {String.class, int.class});
				return (Boolean) method.invoke(instance, new Object[] { sql, fetchSize });
			}
		}catch (Exception e) {
			return false;
		}
		
		if (httpResult.size() > 0) {
			return true;
		}else {
			try {
				ps = connection.prepareStatement(sql);
				ps.setFetchSize(fetchSize);
				rs = ps.executeQuery();
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}
	
	/**
	 * Closes only the current result set and statement; the connection stays open for further open
	 * calls. Any exception returns false.
	 */
	public boolean close() {
		try {
			if (instance != null) {
				Method method = clz.getMethod("close");
				return (Boolean) method.invoke(instance);
			}else {
				rs.close();
				ps.close();
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * JSON mode counts the keys of row 0. Because the loop overwrites i for each top-level key,
	 * the array visited last decides the count; {"rows":[{"id":1,"name":"a"}]} gives 2. JDBC reads
	 * the column count from the metadata, and errors give 0.
	 */
	public int getFieldCount() {
		if (instance != null) {
			try {
				Method method = clz.getMethod("getFieldCount");
				return (Integer) method.invoke(instance);
			} catch (Exception e) {
				return 0;
			}
		}else {
			if (httpResult.size() > 0) {
				int i = 0;
				Iterator<String> iterator = httpResult.keySet().iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					JSONArray value = httpResult.getJSONArray(key);
					JSONObject item = value.getJSONObject(0);
					i = item.keySet().size();
				}
				return i;
			}else {
				try {
					ResultSetMetaData data = rs.getMetaData();
					return data.getColumnCount();
				} catch (Exception e) {
					return 0;
				}
			}
		}
	}
	
	/**
	 * Returns the entry's stored url after loading a driver chosen by substring, or null on any
	 * exception, including an unknown entry or a missing driver class. The first matching branch
	 * wins and the match is case-sensitive, so "Excel" and "Access" need capitals, and a url
	 * containing "sqlite" never reaches the later checks.
	 */
	public String getConnURL(String connName) {
		try {
			JSONObject object = connObject.getJSONObject(connName);
			String url = object.getString("url");
			if (url.contains("sqlite")) {
				Class.forName("org.sqlite.JDBC");
			}else if (url.contains("postgresql")) {
				Class.forName("org.postgresql.Driver");
			}else if (url.contains("oracle")) {
				Class.forName("oracle.jdbc.driver.OracleDriver");
			}else if (url.contains("mysql")) {
				Class.forName("com.mysql.cj.jdbc.Driver");
			}else if (url.contains("sqlserver")) {
				Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
			}else if (url.contains("odbc")) {
				Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			}else if (url.contains("Excel")) {
				Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			}else if (url.contains("Access")) {
				Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			}else if (url.contains("db2")) {
				Class.forName("com.ibm.db2.jcc.DB2Driver");
			}else if (url.contains("informix")) {
				Class.forName("com.informix.jdbc.IfxDriver");
			}else if (url.contains("hive")) {
				Class.forName("org.apache.hive.jdbc.HiveDriver");
			}else if (url.contains("sap")) {
				Class.forName("com.sap.db.jdbc.Driver");
			}else if (url.contains("ignite")) {
				Class.forName("org.apache.ignite.IgniteJdbcDriver");
			}
			if (connObject == null || object == null) {
				return null;
			}
			return object.getString("url");
		}catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Fixed values timed by main.
	 */
	public int getIntTest() {
		return 6;
	}
	
	public String getStringTest() {
		return "示例文本ABC122!@#";
	}
	
	/**
	 * Always resets the row cursor. A delegate is told to disconnect and then dropped, so later
	 * calls use this class's own paths. Otherwise the result set, statement and connection are
	 * closed, and connection is nulled so the next connect opens a new one; rs, ps and httpResult
	 * keep their references.
	 */
	public boolean disConnect() {
		indexNum = -1;
		try {
			if (instance != null) {
				Method method = clz.getMethod("disConnect");
				boolean flag = (Boolean) method.invoke(instance);
				instance = null;
				return flag;
			}else {
				if (rs != null) {
					rs.close();
				}
				if (ps != null) {
					ps.close();
				}
				if (connection != null) {
					connection.close();
					connection = null;
				}
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * Epoch milliseconds of the last new JDBC connection made by connect(connName, url), and 0
	 * before one is made.
	 */
	public long lastConnectTime = 0;
	public long getLastConnectTime() {
		return lastConnectTime;
	}
	/**
	 * Checks only whether a connection object is held, not whether it is still open.
	 */
	public boolean isCacheObject() {
		if (connection == null) {
			return false;
		}else {
			return true;
		}
	}
	/**
	 * Times ten million calls to each test method and prints the elapsed nanoseconds for each
	 * loop.
	 */
	public static void main(String[] args) throws Exception {
		long cur = System.nanoTime();
		SolroNorDB db = new SolroNorDB();
		for (int i = 0; i < 10000000; i++) {
			db.getIntTest();
		}
		long end = System.nanoTime();
		System.out.println(end - cur);
		
		long cur1 = System.nanoTime();
		for (int i = 0; i < 10000000; i++) {
			db.getStringTest();
		}
		long end1 = System.nanoTime();
		System.out.println(end1 - cur1);
	}
}
