/*
 * Wraps JDBC access to an OceanBase database for callers that step through query results one
 * column at a time. Connection settings are loaded as a JSON array, from a file or directly, into
 * connObject keyed by each entry's "name", and connect(connName, url) then takes the credentials
 * from there. open or getFieldNames stores the current statement and result set in the shared ps
 * and rs fields. next and the index-based getters all read that same cursor, so they must follow
 * one of those calls. getTableName and testConnection are static and open and close their own
 * connection, while disConnect releases the shared one.
 */
package com.solronor.database;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import java.util.Base64;

public class OCEANBASE {
	
	/**
	 * Stays null until a connect call succeeds, and disConnect sets it back to null, which is what
	 * isCacheObject checks.
	 */
	public Connection connection = null;
	/**
	 * The current cursor, shared by next, getFieldCount and every get...ByIndex method, and
	 * replaced by open, getFieldNames and getResultsByPage.
	 */
	public ResultSet rs;
	public PreparedStatement ps;
	/**
	 * Maps a connection name to its whole JSON entry; a later entry with the same name replaces
	 * the earlier one.
	 */
	public JSONObject connObject = new JSONObject();
	public String connFileName;
	public int indexNum = -1;
	public long lastUpdateTime = 0;
	public String connUrl;
	public String connUserName;
	public String connPass;
	public long lastConnectTime = 0;
	/**
	 * When instance is set, close and disConnect call its same-named methods through reflection
	 * instead of closing the local JDBC objects.
	 */
	public Class clz;
	public Object instance;
	
	/**
	 * Returns false on any read or parse failure, but connFileName and lastUpdateTime are set
	 * first, so they still change when loading fails.
	 */
	public boolean setConnFileName(String fileName) {
    	try {
    		connFileName = fileName;
    		File jsonFile = new File(fileName);
    		// Records the file's modification time so callers can compare it with
    		// getLastUpdateTime and detect that the file changed.
    		lastUpdateTime = jsonFile.lastModified();
    		FileInputStream fis = new FileInputStream(jsonFile);
        	InputStreamReader inputStreamReader = new InputStreamReader(fis, "UTF-8");
            BufferedReader in = new BufferedReader(inputStreamReader);
            StringBuffer sb = new StringBuffer();
            String str;
        	// Lines are joined without separators, which the JSON parser accepts because line
        	// breaks are only whitespace between tokens.
        	while((str = in.readLine())!= null){   
        		sb.append(str);
        	}
        	in.close();
    		String jsonText = sb.toString();
    		JSONArray jsonArray = JSONArray.parseArray(jsonText);
        	for(int i=0; i<jsonArray.size(); i++) {
        		JSONObject object = jsonArray.getJSONObject(i);
        		String name = object.getString("name");
        		connObject.put(name, object);
        	}
    	} catch(Exception e) {
    		return false;
    	}
    	return true;
    }
	
	public long getLastUpdateTime() {
		return lastUpdateTime;
	}
		
	/**
	 * Same keying as setConnFileName, but fed from an already parsed array and with no timestamp
	 * update.
	 */
	public void setConnObject(JSONArray jsonArray) {
    	for(int i=0; i<jsonArray.size(); i++) {
        	JSONObject object = jsonArray.getJSONObject(i);
        	String name = object.getString("name");
        	connObject.put(name, object);
    	}
    }
	
	/**
	 * Only the first entry's "type" is read, and the matching JDBC driver class is loaded so
	 * DriverManager can find it. An unlisted type loads nothing and still returns true, while a
	 * missing driver class throws and returns false.
	 */
	public boolean forClassWithFirst(String path) {
    	try {
    		File jsonFile = new File(path);
    		FileInputStream fis = new FileInputStream(jsonFile);
    		InputStreamReader inputStreamReader = new InputStreamReader(fis, "UTF-8");
            BufferedReader in = new BufferedReader(inputStreamReader);
            StringBuffer sb = new StringBuffer();
            String str;
        	while((str = in.readLine())!= null){   
        		sb.append(str);
        	}
        	in.close();
    		String jsonText = sb.toString();
    		JSONArray jsonArray = JSONArray.parseArray(jsonText);
        	JSONObject object = jsonArray.getJSONObject(0);
    		String type = object.getString("type");
    		if("SQLITE".equals(type)) {
    			Class.forName("org.sqlite.JDBC");
    		} else if("ORACLE".equals(type)) {
    			Class.forName("oracle.jdbc.driver.OracleDriver");
    		} else if("MYSQL".equals(type)) {
    			Class.forName("com.mysql.cj.jdbc.Driver");
    		} else if("SQL SERVER".equals(type)) {
    			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
    		} else if("POSTGRESQL".equals(type)) {
    			Class.forName("org.postgresql.Driver");
    		} else if("ODBC".equals(type)) {
    			Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
    		} else if("EXCEL".equals(type)) {
    			Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
    		} else if("ACCESS".equals(type)) {
    			Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
    		} else if("SAP".equals(type)){
    			Class.forName("com.sap.db.jdbc.Driver");
    		}
	    } catch(Exception e) {
	    	return false;
	    }
    	return true;
    }
	
	/**
	 * Only the credentials come from the named entry, and the URL comes from the caller. An
	 * unknown name makes object null, which throws outside the try block instead of returning
	 * false.
	 */
	public boolean connect(String connName, String url) {
    	JSONObject object = connObject.getJSONObject(connName);
    	String username = object.getString("username");
    	String password = object.getString("password");
    	try {
    		Class.forName("com.oceanbase.jdbc.Driver");
    		connection = DriverManager.getConnection(url, username, password);
    	} catch(Exception e) {
    		return false;
    	}
    	return true;
    }
	
	public boolean connect(String url, String username, String password) {
		
		try {
    		Class.forName("com.oceanbase.jdbc.Driver");
    		connection = DriverManager.getConnection(url, username, password);
    	} catch(Exception e) {
    		return false;
    	}
    	return true;
	}
	
	/**
	 * Lists the base tables of the connection's current database, optionally keeps only names
	 * containing keyword (case-sensitive), and pages the list in memory. Page numbers start at 1.
	 * The result is JSON text with "total" as the filtered count and "page" as the names for that
	 * page, or null on any error.
	 */
	public static String getTableName(String type, String url, String username, String password, int page, int pageSize, String keyword) {
		
		JSONObject res = new JSONObject();
		JSONArray tables = new JSONArray();
		String sql = "SELECT TABLE_NAME FROM information_schema.tables WHERE table_schema=(select database()) AND table_type='BASE TABLE'";
		
		System.out.println("sql:" + sql);
		
		try {			
			Class.forName("com.oceanbase.jdbc.Driver");
			Connection connection = DriverManager.getConnection(url, username, password);
			PreparedStatement ps = connection.prepareStatement(sql);
			ResultSet rs = ps.executeQuery();
			while(rs.next()) {
				String tableName = rs.getString("TABLE_NAME");
				if (keyword != null) {
					if (tableName.contains(keyword)) {
						tables.add(tableName);
					}
				} else {
					tables.add(tableName);
				}
			}
			rs.close();
			ps.close();
			connection.close();
			JSONArray pageArray = new JSONArray();
			// For page 2 and pageSize 10 this gives start 10 and end 20, so indexes 10 through 19
			// are kept. Indexes past the list are skipped, so a page beyond the end is empty while
			// total stays correct.
			int start = pageSize*(page-1);
			int end = pageSize*page;
			for(int i=start; i<end; i++) {
				if (i < tables.size()) {
					String tableName = tables.getString(i);
	            	pageArray.add(tableName);
				}
            }
			res.put("total", tables.size());
        	res.put("page", pageArray);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} 
		return res.toJSONString();
	}
	
	/**
	 * Needs a prior connect and a known connName. It returns the full row count under "total" and
	 * at most count rows under "list", and it returns null on any SQL error.
	 */
	public JSONObject getResultsByPage(String connName, String sql, int count) {
		
		JSONObject object = connObject.getJSONObject(connName);
		String type = object.getString("type");
		
		JSONObject res = new JSONObject();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		try {
			Class.forName("com.oceanbase.jdbc.Driver");
			int total = 0;
			// Wraps the query as a derived table, so "select * from t" becomes "select count(*)
			// from (select * from t) A", and counts every row regardless of count.
			String totalSql = "select count(*) from (" + sql + ") A";
			PreparedStatement ps1 = connection.prepareStatement(totalSql);
			ResultSet rs1 = ps1.executeQuery();
			while(rs1.next()) {
				total = rs1.getInt(1);
			}
			res.put("total", total);
			// The query runs again and its cursor goes into the shared fields, so later next calls
			// continue after the rows read here.
			ps = connection.prepareStatement(sql);
			rs = ps.executeQuery();
			ResultSetMetaData metaData = rs.getMetaData();
			// rs.next() is evaluated before count is tested, so when count reaches 0 one more row
			// is consumed but not added.
			while(rs.next() && count > 0) {
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				int cols_len = metaData.getColumnCount();
				for (int i = 0; i < cols_len; i++) {
					String col_name = metaData.getColumnLabel(i + 1);
					// The column label (alias) is preferred, and the plain column name is used
					// only when the label is null.
					if (col_name == null) {
						col_name = metaData.getColumnName(i + 1);
					}
					Object col_value = rs.getObject(i + 1);
					// Every value becomes its toString form, and SQL NULL becomes an empty string,
					// so the list cannot tell NULL apart from an empty text.
					col_value = col_value == null ? "" : col_value.toString();
					map.put(col_name, col_value);
				}
				list.add(map);
				count--;
			}
			res.put("list", list);
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}		
		return res;
	}
	
	/**
	 * Opens and immediately closes a connection. Only success matters, and any failure is printed
	 * and reported as false.
	 */
	public static boolean testConnection(String type, String url, String username, String password) {
		try {
    		Class.forName("com.oceanbase.jdbc.Driver");
    		Connection connection = DriverManager.getConnection(url, username, password);
    		connection.close();
    	} catch(Exception e) {
    		e.printStackTrace();
    		return false;
    	}
    	return true;
	}
	
	/**
	 * Executes the query on the shared connection and keeps its cursor in rs, so next can step
	 * through it afterwards. The result is JSON array text of the column labels, such as
	 * ["id","name"], or null on failure.
	 */
	public String getFieldNames(String sqlStr) {
		JSONArray names = new JSONArray();
		try {
			Class.forName("com.oceanbase.jdbc.Driver");
			PreparedStatement ps = connection.prepareStatement(sqlStr);
			rs = ps.executeQuery();
			ResultSetMetaData data = rs.getMetaData();
			for(int i=1;i<=data.getColumnCount();i++) {
				String columnName = data.getColumnLabel(i);
				names.add(columnName);
			}
		} catch(Exception e) {
			return null;
		}
		return names.toString();
	}
	
	public boolean next() {
		try {
			return rs.next();
		} catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * Converts the JDBC type of a 1-based column into the small codes that getValueByIndex and
	 * getIsNullByIndex take. Unlisted types, for example BLOB or VARBINARY, fall back to 1 (text),
	 * and 0 means the metadata could not be read.
	 */
	public int getFieldTypeByIndex(int index) {
		try {
			ResultSetMetaData data = rs.getMetaData();
			int columnType = data.getColumnType(index);
			
			if(columnType==Types.CHAR||columnType==Types.VARCHAR||columnType==Types.LONGVARCHAR||columnType==Types.NCHAR||columnType==Types.LONGNVARCHAR) {
				return 1;
			} else if(columnType==Types.BIT||columnType==Types.TINYINT||columnType==Types.SMALLINT||columnType==Types.INTEGER) {
				return 2;
			} else if(columnType==Types.DOUBLE||columnType==Types.FLOAT||columnType==Types.REAL) {
				return 3;
			} else if(columnType==Types.DATE) {
				return 4;
			} else if(columnType==Types.TIME||columnType==Types.TIMESTAMP) {
				return 5;
			} else if(columnType==Types.BOOLEAN) {
				return 6;
			} else if(columnType==Types.LONGVARBINARY) {
				return 7;
			} else if(columnType==Types.DECIMAL||columnType==Types.NUMERIC) {
				return 9;
			} else if(columnType==Types.BIGINT) {
				return 8;
			} else if(columnType==Types.NVARCHAR) {
				return 10;
			} else if(columnType==Types.CLOB) {
				return 11;		
			} else {
				return 1;
			}
		} catch(Exception e) {
			return 0;
		}		
	}
	
	public String getFieldNameByIndex(int index) {
		try {
			ResultSetMetaData data = rs.getMetaData();
			return data.getColumnLabel(index);
		} catch(Exception e) {
			return null;
		}		
	}
	
	/**
	 * The type argument is expected to be a code from getFieldTypeByIndex. Codes without a branch
	 * here, such as 11 or 0, fall through and return null, as does any exception.
	 */
	public String getValueByIndex(int index, int type) {
		try {
			if(type==1) {
				String value = rs.getString(index);
				return value==null?"":value;
			} else if(type==2) {
				String value = rs.getString(index);
				return value==null?"":value;
			} else if(type==3) {
				String value = rs.getString(index);
				return value==null?"":value;
			} else if(type==4) {
				// Dates and times are returned as epoch milliseconds in decimal text, so a DATE
				// and a TIMESTAMP look the same to the caller.
				java.sql.Timestamp timestamp = rs.getTimestamp(index);
				if(timestamp==null) return "";
				long time = timestamp.getTime();
				return String.valueOf(time);
			} else if(type==5) {
				java.sql.Timestamp timestamp = rs.getTimestamp(index);
				if(timestamp==null) return "";
				long time = timestamp.getTime();
				return String.valueOf(time);
			} else if(type==6) {
				return rs.getString(index)==null?"":rs.getString(index);
			} else if(type==7) {
				// A null blob throws here and the catch returns null, whereas getIsNullByIndex
				// reports the same case as true.
				Blob blob = rs.getBlob(index);
				InputStream blobStream = blob.getBinaryStream();
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				byte[] buffer = new byte[100];
				int n = 0;
				while (-1 != (n = blobStream.read(buffer))) {
					output.write(buffer, 0, n);
				}
				// MIME Base64 inserts a line break after every 76 output characters, so long
				// values span several lines.
				return Base64.getMimeEncoder().encodeToString(output.toByteArray());
			} else if(type==8) {
				String value = rs.getString(index);
				return value==null?"":value;
			} else if(type==9||type==10) {
				String value = rs.getString(index);
				return value==null?"":value;
			}
		} catch(Exception e) {
			return null;
		}
		return null;
	}
	
	/**
	 * Uses the same type codes as getValueByIndex. Unknown codes and any exception are treated as
	 * null, so the result is true.
	 */
	public boolean getIsNullByIndex(int index, int type) {
		try {
			if(type==1) {
				String value = rs.getString(index);
				return value==null;
			} else if(type==2) {
				String value = rs.getString(index);
				return value==null;
			} else if(type==3) {
				String value = rs.getString(index);
				return value==null;
			} else if(type==4) {
				java.sql.Timestamp timestamp = rs.getTimestamp(index);
				if(timestamp==null) return true;
				return false;
			} else if(type==5) {
				java.sql.Timestamp timestamp = rs.getTimestamp(index);
				if(timestamp==null) return true;
				return false;
			} else if(type==6) {
				return rs.getString(index)==null;
			} else if(type==7) {
				Blob blob = rs.getBlob(index);
				return blob==null;
			} else if(type==8) {
				String value = rs.getString(index);
				return value==null;
			} else if(type==9||type==10) {
				String value = rs.getString(index);
				return value==null;
			}
		} catch(Exception e) {
			return true;
		}
		return true;
	}
	
	/**
	 * The typed getters below return 0, 0.0, false or null when the read fails, so a failure looks
	 * the same as a zero or null value.
	 */
	public int getIntValueByIndex(int index) {
		try {
			return rs.getInt(index);
		} catch(Exception e) {
			return 0;
		}
	}
	
	public long getLongValueByIndex(int index) {
		try {
			return rs.getLong(index);
		} catch(Exception e) {
			return 0;
		}
	}
	
	public double getDoubleValueByIndex(int index) {
		try {
			return rs.getDouble(index);
		} catch(Exception e) {
			return 0.0;
		}
	}
	
	public String getStringValueByIndex(int index) {
		try {
			return rs.getString(index);
		} catch(Exception e) {
			return null;
		}
	}
	
	public byte[] getBytesValueByIndex(int index) {
		try {
			return rs.getBytes(index);
		} catch(Exception e) {
			return null;
		}
	}
	
	public boolean getBooleanValueByIndex(int index) {
		try {
			return rs.getBoolean(index);
		} catch(Exception e) {
			return false;
		}
	}
	
	public long getDateValueByIndex(int index) {
		try {
			java.sql.Date date = rs.getDate(index);
			return date==null?0:date.getTime();
		} catch(Exception e) {
			return 0;
		}
	}
	
	public long getDateTimeValueByIndex(int index) {
		try {
			java.sql.Timestamp time = rs.getTimestamp(index);
			return time==null?0:time.getTime();
		} catch(Exception e) {
			return 0;
		}
	}
	
	public byte[] getBlobValueByIndex(int index) {
		try {
			Blob blob = rs.getBlob(index);
			InputStream is = new java.io.BufferedInputStream(blob.getBinaryStream());
			// The buffer is sized from the blob length cast to int. Reading stops when the buffer
			// is full or the stream ends, and bytes left unread stay zero.
			byte[] bytes = new byte[(int) blob.length()];
			int len = bytes.length;
			int offset = 0;
			int read = 0;
			while (offset < len 
					&& (read = is.read(bytes, offset, len - offset)) >= 0) {
				offset += read;
			}
			return bytes;
		} catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * Reads the whole character stream in 1024-char chunks and returns it as UTF-8 bytes, so a
	 * non-ASCII character can take more than one byte.
	 */
	public byte[] getClobValueByIndex(int index) {
		try {
			java.sql.Clob clob = rs.getClob(index);
			java.io.Reader reader = clob.getCharacterStream();
			java.io.BufferedReader br = new java.io.BufferedReader(reader);
			StringBuilder stringBuilder = new StringBuilder();
			char[] buffer = new char[1024];
			int bytesRead;
			while ((bytesRead = br.read(buffer)) != -1) {
			    stringBuilder.append(buffer, 0, bytesRead);
			}
			return stringBuilder.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
		} catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * Requires a prior successful connect. The fetch size hint is passed to the driver before
	 * executing, and failures return false without changing the old rs when prepare fails.
	 */
	public boolean open(String sql, int fetchSize) {
		try {
			ps = connection.prepareStatement(sql);
			ps.setFetchSize(fetchSize);
			rs = ps.executeQuery();
		} catch(Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Closes only the cursor and statement, leaving the connection open for further open calls.
	 * With instance set it returns the delegate's result instead.
	 */
	public boolean close() {
		try {
			if(instance != null) {
				java.lang.reflect.Method method  = clz.getMethod("close");  
	    	    return (Boolean)method.invoke(instance);
			}
			rs.close();
			ps.close();
		} catch(Exception e) {
			return false;
		}
		return true;
	}
	
	public int getFieldCount() {				
		try {
			ResultSetMetaData data = rs.getMetaData();
			return data.getColumnCount();
		} catch(Exception e) {
			return 0;
		}
	}
	
	/**
	 * Loads a driver chosen by substrings in the entry's URL, checked in order, so a URL
	 * containing both "mysql" and "oceanbase" loads the MySQL driver. It returns the stored URL,
	 * or null when the name is unknown or loading fails.
	 */
	public String getConnURL(String connName) {
		try {
			JSONObject object = connObject.getJSONObject(connName);
	    	String url = object.getString("url");
	    	if(url.contains("sqlite")) {
	    		Class.forName("org.sqlite.JDBC");
	    	} else if(url.contains("postgresql")) {
	    		Class.forName("org.postgresql.Driver");
	    	} else if(url.contains("oracle")) {
	    		Class.forName("oracle.jdbc.driver.OracleDriver");
	    	} else if(url.contains("mysql")) {
	    		Class.forName("com.mysql.cj.jdbc.Driver");
	    	} else if(url.contains("sqlserver")) {
	    		Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
	    	} else if(url.contains("odbc")) {
	    		Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
	    	} else if(url.contains("Excel")) {
	    		Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
	    	} else if(url.contains("Access")) {
	    		Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
	    	} else if(url.contains("db2")) {
	    		Class.forName("com.ibm.db2.jcc.DB2Driver");
	    	} else if(url.contains("informix")) {
	    		Class.forName("com.informix.jdbc.IfxDriver");
	    	} else if(url.contains("hive")) {
	    		Class.forName("org.apache.hive.jdbc.HiveDriver");
	    	} else if(url.contains("sap")){
    			Class.forName("com.sap.db.jdbc.Driver");
    		} else if(url.contains("ignite")) {
    			Class.forName("org.apache.ignite.IgniteJdbcDriver");
    		} else if (url.contains("oceanbase")) {
    			Class.forName("com.oceanbase.jdbc.Driver");
    		}
	    	if(connObject==null || object==null) {
	    		return null;
	    	} else {
	    		return object.getString("url");
	    	}
		} catch(Exception e) {
			return null;
		}
		
	}
	
	/**
	 * Fixed return values used by main to time a plain method call.
	 */
	public int getIntTest() {
		return 6;
	}
	
	public String getStringTest() {
		return "示例数据ABC122!@#";
	}
	
	/**
	 * indexNum is reset before anything can fail, so it is -1 even when closing throws. The
	 * connection is set to null after closing so isCacheObject reports false, but rs and ps keep
	 * their closed objects.
	 */
	public boolean disConnect() {
		indexNum = -1;
		try{
			if(instance != null) {
				java.lang.reflect.Method method  = clz.getMethod("disConnect");  
	    	    boolean flag = (Boolean)method.invoke(instance);
	    	    // Clearing instance makes later close and disConnect calls act on the local JDBC
	    	    // objects again.
	    	    instance = null;
	    	    return flag;
			} else {
				if(rs!=null) {
					rs.close();
				}
				if(ps!=null) {
					ps.close();
				}
				if(connection!=null) {
					connection.close();
					connection = null;
				}				
			}
		} catch(Exception e) {
			return false;
		}
		return true;
	}
	
	public long getLastConnectTime() {
		return lastConnectTime;
	}
	
	public boolean isCacheObject() {
		if(connection==null) {
			return false;
		}
		return true;
	}
	
	/**
	 * Times ten million calls of each test method and prints each elapsed time in nanoseconds,
	 * without touching any database.
	 */
	public static void main(String[] args) throws Exception {
        long cur = System.nanoTime();
        OCEANBASE db = new OCEANBASE();
        for(int i=0; i<10000000; i++) {
        	db.getIntTest();
        }
        long end = System.nanoTime();
        System.out.println(end-cur);
        
        long cur1 = System.nanoTime();
        for(int i=0; i<10000000; i++) {
        	db.getStringTest();
        }
        long end1 = System.nanoTime();
        System.out.println(end1-cur1);
	}
}
