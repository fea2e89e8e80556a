/*
 * Wraps JDBC access to databases described by named JSON connection entries, each holding at least
 * a url, username, password and type. Entries are merged into connObject by name, and connect then
 * opens the shared connection. Reads go through open, next and the index-based field getters, then
 * close and disConnect. Writes go through getSqlGroups, which orders statements per connection,
 * and executeUpdate, which runs each group in its own transaction and then writes a daily log file
 * and a log record per statement. The instance fields connection, ps and rs are shared, so one
 * instance holds one connection and one result set at a time, while the static methods open and
 * close their own connections.
 */
package com.solronor.database;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solronor.common.UpdateSql;
import com.solronor.entity.SysTbLog;
import com.solronor.service.ISysTbLogService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 模	块：数据库控制模块
 * 功	能：JDBC操作封装
 * 依	赖：fastjson.jar
 */
public class SolroNorFillDB {
	/**
	 * The single live connection, replaced by each successful connect call and closed by
	 * disConnect; executeUpdate reconnects it once per connection group.
	 */
	public Connection connection;
	/**
	 * The most recent result set, overwritten by open, getFieldNames and getResultsByPage; next
	 * and the field getters always read whichever one was set last.
	 */
	public ResultSet rs;
	public PreparedStatement ps;
	/**
	 * Maps a description name to its JSON entry; a later entry with an existing name replaces the
	 * earlier one.
	 */
	public JSONObject connObject = new JSONObject();
	/**
	 * Gives the day part used to name the daily log file, while the format below stamps each log
	 * entry.
	 */
	public SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	public SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * 通过路径获取一个对应的connections.json文件描述
	 * @param fileName connections.json文件路径
	 * @return 是否成功
	 */
	public boolean setConnFileName(String fileName){
		// Any failure, such as a missing file or text that is not a JSON array, returns false;
		// parsing happens before the loop, so a parse failure adds no entries.
		try{
			File jsonFile = new File(fileName);
			FileInputStream fis = new FileInputStream(jsonFile); 
			InputStreamReader inputStreamReader = new InputStreamReader(fis, "UTF-8");
			BufferedReader in = new BufferedReader(inputStreamReader);
			StringBuffer sb = new StringBuffer();
			String str;
			// Lines are joined with no separator, so line breaks inside the file are dropped
			// before parsing.
			while ((str = in.readLine()) != null) {
				sb.append(str);
			}
			in.close();
			String jsonText = sb.toString();
			// Entries are merged into the existing connObject rather than replacing it.
			JSONArray jsonArray = JSONArray.parseArray(jsonText);
			for(int i=0;i<jsonArray.size();i++){
				JSONObject object =  jsonArray.getJSONObject(i);
				String name = object.getString("name");
				connObject.put(name, object);
			}
			return true;
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * 设置连接文件
	 * @param jsonArray 连接文件描述
	 */
	public void setConnObject(JSONArray  jsonArray){
		// Same merge as setConnFileName but with no exception handling, so a null array or a
		// non-object element throws to the caller.
		for(int i=0;i<jsonArray.size();i++){
			JSONObject object =  jsonArray.getJSONObject(i);
			String name = object.getString("name");
			connObject.put(name, object);
		}
	}
	
	/**
	 * 根据数据库连接描述名称和连接URL建立连接，用户名和密码取自连接描述
	 * @param connName 数据库连接描述名称
	 * @param url       连接URL
	 * @return 是否成功
	 */
	public boolean connect(String connName,String url){
		System.out.println("connName:"+connName);
		System.out.println("connOb1j:"+connObject.keySet());
		// The lookup sits outside the try, so an unknown name throws instead of returning false;
		// the url comes from the caller, not from the entry.
		JSONObject object = connObject.getJSONObject(connName);
		String username = object.getString("username");
		String password = object.getString("password");
		try{
			// A successful call replaces the connection field without closing the one it held
			// before.
			connection = DriverManager.getConnection(url, username, password);	
		}catch(Exception ex){
			return false;
		}
		return true;
	}
	
	/**
	 * 获取数据库中的表名称
	 * @param type  数据库类型
	 * @param url	数据库连接URL
	 * @param username	用户名
	 * @param password	密码
	 * @return	返回一个json形式的的列表
	 */
	public static String getTableName(String type,String url,String username,String password){
		JSONArray tables = new JSONArray();
		String sql = null;
		// The type must match one of these exact upper-case strings; any other value returns null
		// before connecting.
		if(type.equals("ORACLE")){
			sql = "SELECT TABLE_NAME FROM ALL_TABLES WHERE OWNER = ?";
		}else if(type.equals("SQL SERVER")){
			sql = "SELECT NAME AS TABLE_NAME FROM sysobjects Where xtype='U' ORDER BY name";
		}else if(type.equals("MYSQL")){
			sql = "SELECT TABLE_NAME FROM information_schema.tables WHERE table_schema = (select database()) AND table_type = 'base table'";
		}else if(type.equals("POSTGRESQL")){
			sql = "select TABLE_NAME from INFORMATION_SCHEMA.tables where table_type = 'BASE TABLE' and table_name not like 'pg_%' and table_name not like 'sql_%'";
		}else if(type.equals("SQLITE")){
			sql = "SELECT NAME AS TABLE_NAME FROM sqlite_master WHERE type='table'";
		}else{
			return null;
		}
		try{
			// POSTGRESQL has no Class.forName branch, so its driver must be found by DriverManager
			// alone.
			if("SQLITE".equals(type)){
				Class.forName("org.sqlite.JDBC");
	        }else if("ORACLE".equals(type)){
	        	Class.forName("oracle.jdbc.driver.OracleDriver");
	        }else if("MYSQL".equals(type)){
	        	Class.forName("com.mysql.jdbc.Driver");
			}else if("SQL SERVER".equals(type)){
	        	Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
			}
			Connection connection = DriverManager.getConnection(url, username, password);
			PreparedStatement ps =  connection.prepareStatement(sql);
			// Only the Oracle query has a placeholder, bound to the login user so that only tables
			// owned by that user are listed.
			if("ORACLE".equals(type)){
				ps.setString(1, username);
			}
			ResultSet rs = ps.executeQuery();
			while(rs.next()){
				tables.add(rs.getString("TABLE_NAME"));
			}
			rs.close();
			ps.close();
			connection.close();
			// Returns a JSON array string such as ["A","B"]; any failure returns null.
			return tables.toJSONString();	
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * 获取列表数据
	 * @param connName 数据库描述的名称
	 * @param sql	SQL语句
	 * @param count	最大行数
	 * @return	返回结果，Map对应一行
	 */
	public  List<Map<String, Object>> getResultsByPage(String connName,String sql,int count){
		// The type is used only to load a driver; the query runs on the instance connection, so
		// connect must be called first.
		JSONObject object = connObject.getJSONObject(connName);
		String type = object.getString("type");
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			if("SQLITE".equals(type)){
				Class.forName("org.sqlite.JDBC");
	        }else if("ORACLE".equals(type)){
	        	Class.forName("oracle.jdbc.driver.OracleDriver");
	        }else if("MYSQL".equals(type)){
	        	Class.forName("com.mysql.jdbc.Driver");
			}else if("SQL SERVER".equals(type)){
	        	Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
			}
			ps = connection.prepareStatement(sql);
			rs = ps.executeQuery();
			ResultSetMetaData metaData = rs.getMetaData();
			// rs.next() runs before the count test, so with count 2 and five rows the cursor
			// advances three times and two maps are returned; count 0 gives an empty list.
			while(rs.next() && count > 0){
				Map<String, Object> map = new HashMap<String, Object>();
				int cols_len = metaData.getColumnCount();
				for (int i = 0; i < cols_len; i++) {
					String col_name = metaData.getColumnName(i + 1);
					// Values are read by column name, and SQL nulls become empty strings so
					// callers never see null values.
					Object col_value = rs.getObject(col_name);
					col_value = col_value == null ? "" : col_value;
					map.put(col_name, col_value);
				}
				list.add(map);
				count--;
			}
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return list;
	}
	
	/**
	 * Returns true only if a connection can be both opened and closed with these credentials.
	 */
	public static boolean testConnection(String type,String url,String username,String password) {
		try{
			if("SQLITE".equals(type)){
				Class.forName("org.sqlite.JDBC");
	        }else if("ORACLE".equals(type)){
	        	Class.forName("oracle.jdbc.driver.OracleDriver");
	        }else if("MYSQL".equals(type)){
	        	Class.forName("com.mysql.jdbc.Driver");
			}else if("SQL SERVER".equals(type)){
	        	Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
			}
			Connection connection = DriverManager.getConnection(url, username, password);
			connection.close();
			return true;
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * 获取字段名称
	 * @param sqlStr SQL语句
	 * @return	Json形式的字段列表
	 */
	public String getFieldNames(String sqlStr){
		JSONArray names = new JSONArray();
		try{
			// The statement stays local while rs keeps this query's result, so next and the field
			// getters can read these rows afterwards.
			PreparedStatement ps = connection.prepareStatement(sqlStr);
			rs = ps.executeQuery();
			ResultSetMetaData data = rs.getMetaData();
			for(int i=1;i<=data.getColumnCount();i++){
				String columnName = data.getColumnName(i);
				names.add(columnName);
			}
		}catch(Exception e){
			return null;
		}
		return names.toString();
	}
	
	/**
	 * 下一行
	 * @return 成功
	 */
	public boolean next(){
		try{
			// Also returns false when no result set has been opened, because the resulting
			// exception is caught.
			return rs.next();
		}catch(Exception e){
			return false;
		}	
	};

	/**
	 * 根据字段索引获取字段类型,当前支持<br>
	 * 1--字符串类型(CHAR,VARCHAR,LONGVARCHAR,NVARCHAR,NCHAR,LONGNVARCHAR)及其他未列出的类型;<br>
	 * 2--整数类型(BIT,TINYINT,SMALLINT,INTEGER,BIGINT);<br>
	 * 3--实数类型(FLOAT,REAL,DOUBLE,NUMERIC,DECIMAL);<br>
	 * 4--日期类型(DATE,TIME,TIMESTAMP);<br>
	 * 5--布尔类型(BOOLEAN);<br>
	 * 0--读取失败<br>
	 * @param index 字段索引
	 * @return 对应的数据类型
	 */
	public int getFieldTypeByIndex(int index){
		try{
			ResultSetMetaData data = rs.getMetaData();
			// The index is 1-based, as in JDBC; for example a Types.DECIMAL column gives 3, and
			// any unlisted type such as BLOB falls through to 1.
			int columnType = data.getColumnType(index);
			if(columnType == Types.CHAR || columnType == Types.VARCHAR || columnType == Types.LONGVARCHAR || columnType == Types.NVARCHAR || columnType == Types.NCHAR || columnType == Types.LONGNVARCHAR){
				return 1;
			}else if(columnType == Types.BIT || columnType == Types.TINYINT || columnType == Types.SMALLINT || columnType == Types.INTEGER || columnType == Types.BIGINT ){
				return 2;
			}else if(columnType == Types.DOUBLE || columnType == Types.NUMERIC || columnType == Types.DECIMAL || columnType == Types.FLOAT || columnType == Types.REAL){
				return 3;
			}else if(columnType == Types.DATE || columnType == Types.TIME || columnType == Types.TIMESTAMP){
				return 4;
			}else if(columnType == Types.BOOLEAN){
				return 5;
			}else{
				return 1;
			}
		}catch(Exception e){
			return 0;
		}	
	};

	/**
	 * 根据字段索引获取字段名
	 * @param index 字段索引
	 * @return 字段名称
	 */
	public String getFieldNameByIndex(int index){
		try{
			ResultSetMetaData data = rs.getMetaData();
			return data.getColumnName(index);
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * 根据字段索引和类型获取字段值
	 * @param index  字段索引
	 * @param type  字段类型（见getFieldTypeByIndex）
	 * @return  字段值字符串，日期类型返回毫秒数，空值返回空串，未知类型返回null
	 */
	public String getValueByIndex(int index,int type){
		try{
			// Types 1, 2, 3 and 5 all read the value as a string, so they differ only in how the
			// caller treats the text.
			if(type == 1){
				String value = rs.getString(index);
				return value == null ? "":value;
			}else if(type == 2){
				String value = rs.getString(index);
				return value == null ? "":value;
			}else if(type == 3){
				String value = rs.getString(index);
				return value == null ? "":value;
			}else if(type == 4){
				// Dates are returned as epoch milliseconds; a timestamp one second after the epoch
				// yields "1000".
				Timestamp timestamp = rs.getTimestamp(index);
				if(timestamp == null){
					return "";
				}else{
					long time = timestamp.getTime();
					return String.valueOf(time);
				}
			}else if(type == 5){
				String value = rs.getString(index);
				return value == null ? "":value;
			}else{
				// Any other type code, including 0 from a failed getFieldTypeByIndex, returns
				// null.
				return null;
			}
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * 根据SQL语句打开一个结果集
	 * @param sql SQL语句，不执行删除，更新，创建等操作
	 * @param fetchSize 获取条数
	 */
	public boolean open(String sql,int fetchSize){
		String[] excludeSql = {"delete ","update ","drop ","insert ","create ","select into"};
		// Lower-casing and collapsing whitespace make "DELETE\tFROM t" read as "delete from t", so
		// it matches "delete ".
		String lowerSql = sql.toLowerCase().replaceAll("\\s+", " ");
		for(int i=0;i<excludeSql.length;i++){
			String key = excludeSql[i];
			// The match is a plain substring test over the whole text, so a select containing the
			// literal 'update x' is also refused.
			if(lowerSql.contains(key)){
				return false;
			}
		}
		try{
			ps = connection.prepareStatement(sql);
			// The fetch size is only a hint to the driver about how many rows to fetch per round
			// trip.
			ps.setFetchSize(fetchSize);
			rs = ps.executeQuery();
			return true;
		}catch(Exception e){
			return false;
		}
	};
	
	/**
	 * 关闭结果集
	 * @return　成功
	 */
	public boolean close(){
		// Closes rs and then ps; a missing result set throws before ps is reached and gives false,
		// and the connection stays open either way.
		try{
			rs.close();
			ps.close();
		}catch(Exception e){
			return false;
		}
		return true;
	};
	
	/**
	 * 获取字段个数
	 * @return 字段个数
	 */
	public int getFieldCount(){
		try{
			ResultSetMetaData data = rs.getMetaData();
			return data.getColumnCount();
		}catch(Exception e){
			return 0;
		}
	};
	
	/**
	 * 获取数据库连接URL
	 * @param connName 数据库连接名
	 * @return 返回URL
	 */
	public String getConnURL(String connName){
		try{
			JSONObject object = connObject.getJSONObject(connName);
			String url = object.getString("url");
			// SQLite's driver is loaded here because connect loads none; an unknown name throws
			// inside the try and yields null.
			if(url.contains("sqlite")){
				Class.forName("org.sqlite.JDBC");
			}
			if(connObject == null){
				return null;
			}
			if(object == null){
				return null;
			}
			return object.getString("url");
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * 释放资源
	 * @return 是否成功
	 */
	public boolean disConnect(){
		// Closes in dependency order and returns false at the first failure, and the fields keep
		// their closed objects afterwards.
		try{
			if(rs != null){
				rs.close();
			}
			if(ps != null){
				ps.close();
			}
			if(connection != null){
				connection.close();
			}
			return true;
		}catch(Exception e){
			return false;
		}
	};
	
	/**
	 * 填报SQL分组
	 * @param updateSqls  填报的全部SQL语句
	 * @param uploadInfo  填报分组
	 * @return Map<String,List<String>> key--连接名，value--SQL语句
	 */
	public Map<String,List<String>> getSqlGroups(List<UpdateSql> updateSqls,String uploadInfo){
		// With uploadInfo "A,B" and statements (c1,B,s1), (c2,A,s2), (c1,A,s3), the result is
		// c1=[s3,s1] and c2=[s2]: connections keep first-seen order and statements follow the
		// group order.
		Map<String,List<String>> sqlGroups = new LinkedHashMap<String,List<String>>();
		String[] uploadInfos = uploadInfo.split(",");
		
		List<String> connNames = new ArrayList<String>();
		for(int i=0;i<updateSqls.size();i++){
			UpdateSql updateSql = updateSqls.get(i);
			String connName = updateSql.getConnName();
			if(!connNames.contains(connName)){
				connNames.add(connName);
			}
		}
		
		for(int i=0;i<connNames.size();i++){
			String connName = connNames.get(i);
			List<String> sqls = new ArrayList<String>();
			// Statements whose group name is not listed are dropped, but their connection still
			// gets a key, possibly with an empty list; a group named twice adds its statements
			// twice.
			for(int m=0;m<uploadInfos.length;m++){
				for(int j=0;j<updateSqls.size();j++){
					UpdateSql updateSql = updateSqls.get(j);
					String uploadInfoName = updateSql.getUpdateInfoName();
					if(uploadInfoName.equals(uploadInfos[m])){
						if(connName.equals(updateSql.getConnName())){//按指定填报顺序排列
							sqls.add(updateSql.getSqlStr());
						}
					}
				}
			}
			sqlGroups.put(connName, sqls);
		}
		return sqlGroups;
	}
	
	/**
	 * 执行分组的SQL语句，指定事务保证数据库一致性
	 * @param sqls	各个链接下的SQL语句
	 * @return	是否执行成功  true--成功 false--有失败的语句
	 */
	public boolean executeUpdate(Map<String,List<String>> sqls,String userName,
			String logPath,String templateName,int userId,int companyId,int templateId,
			ISysTbLogService sysTbLogService){
		boolean result = true;
		Iterator<String> iterator = sqls.keySet().iterator();
		String key;
		while(iterator.hasNext()){
			key = iterator.next();
			List<String> sqlList = sqls.get(key);
			String url = getConnURL(key);
			// A failed connect marks the whole run as failed but still lets the other groups run.
			boolean flag =  connect(key, url);
			if(!flag){
				result = flag;
				continue;
			}
			try {
				// Autocommit is off so all statements on one connection commit or roll back
				// together; groups on different connections are separate transactions, so earlier
				// commits stay if a later group fails.
				connection.setAutoCommit(false);
				for(String sql :sqlList){
					// A ";;" splits one entry into several statements run in order, so "insert
					// a;;insert b" executes twice.
					sql = sql.replaceAll("&nbsp;", " ");
					sql = sql.replaceAll("\n", " ");
					String[] sqlArray = sql.split(";;");
					if(sqlArray.length > 1){
						for(int i=0;i<sqlArray.length;i++){
							ps =  connection.prepareStatement(sqlArray[i]);
							ps.setFetchSize(2000);
							ps.execute();
						}
					}else{
						ps =  connection.prepareStatement(sql);
						ps.setFetchSize(2000);
						ps.execute();
					}
				}
				connection.commit();
			}catch (Exception e) {
				e.printStackTrace();
				try {
					connection.rollback();
					result = false;
				} catch (Exception e1) {
					result = false;
				}
				result = false;
			}finally{
				// Releases the statement and connection before the next group reconnects; close
				// may report failure here, which is ignored.
				close();
				disConnect();
			}
		}
		try{
			String dateStr = simpleDateFormat.format(new Date());
			String dateTime = simpleDateFormat1.format(new Date());
			// One log file per day, named by date under logPath and opened for appending.
			File logFile = new File(logPath + File.separator +dateStr+".txt");
			if(!logFile.exists()){
				logFile.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(logFile,true);
			OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
			BufferedWriter bw = new BufferedWriter(osw);
			bw.write("填报用户:"+userName+"\t\n");
			bw.write("填报模板:"+templateName+"\t\n");
			bw.write("填报时间:"+dateTime+"\t\n");
			Iterator<String> logIterator = sqls.keySet().iterator();
			while(logIterator.hasNext()){
				key = logIterator.next();
				bw.write("数据库链接名:"+key+"\t\n");
				bw.write("填报SQL:"+"\t\n");
				List<String> sqlList = sqls.get(key);
				for(String sql :sqlList){
					sql = sql.replaceAll("&nbsp;", " ");
					sql = sql.replaceAll("\n", " ");
					String[] sqlArray = sql.split(";;");
					for(int i=0;i<sqlArray.length;i++){
						bw.write(sqlArray[i]+"\t\n");
					}
					// One record is saved per SQL entry rather than per ";;" part, and its state
					// shows the overall result, so a group that committed is still recorded as
					// failed if another group failed.
					SysTbLog sysTbLog = new SysTbLog();
					sysTbLog.setUserId(userId);
					sysTbLog.setUserName(userName);
					sysTbLog.setCompanyId(companyId);
					sysTbLog.setTemplateId(templateId);
					sysTbLog.setTemplateName(templateName);
					sysTbLog.setTbTime(dateTime);
					sysTbLog.setTbSql(sql);
					sysTbLog.setState(result ? "成功":"失败");
					sysTbLog.setConnName(key);
					sysTbLogService.saveTbLog(sysTbLog);
				}
			}
			bw.write("填报结果:"+(result ? "成功":"失败")+"\t\n");
			bw.write("=========="+"\t\n");
			bw.close();
			osw.close();
			fos.close();
		}catch(Exception e){
			// Logging errors are only printed and do not change the returned result.
			e.printStackTrace();
		}
		return result;
	}
	
	public static void main(String[] args) {
		
	}
}
