/*
 * Keeps named JDBC connection settings and one open connection with a current cursor, and reads
 * query results column by column. Settings come from a JSON array, either read from a file or
 * passed in, and each entry is stored in connObject under its "name" key. The usual order is: load
 * settings, call connect, run open (or getFieldNames), loop with next(), read values with the
 * index-based getters, then call close or disConnect. Every method that uses the cursor works on
 * the shared rs and ps fields, so a new query replaces the previous one. When instance is set,
 * close and disConnect call the same-named methods on that object through reflection instead of
 * closing the JDBC objects.
 */
package com.solronor.database;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import java.util.Base64;

public class VASTBASE {
    /**
     * Shared by every instance method that runs SQL; connect sets it and disConnect sets it back
     * to null, which is what isCacheObject tests.
     */
    public Connection connection=null;
    /**
     * The current cursor and its statement; open, getFieldNames and getResultsByPage replace them,
     * and all getXxxByIndex methods read from rs.
     */
    public ResultSet rs;
    public PreparedStatement ps;
    /**
     * Connection definitions keyed by their "name" value; each value is the whole JSON entry, so
     * its "url", "username", "password" and "type" can be read later.
     */
    public JSONObject connObject=new JSONObject();
    public String connFileName;
    public int indexNum=-1;
    public long lastUpdateTime=0;
    public Class clz;
    /**
     * When non-null, close and disConnect call the no-argument methods of the same name on this
     * object, through clz, and return their boolean result.
     */
    public Object instance;
    public String connUrl;
    public String connUserName;
    public String connPass;
    public long lastConnectTime=0;

    /**
     * Records the file name and its modification time before reading, so both are set even if
     * reading or parsing then fails and false is returned; a missing file gives a time of 0 per
     * File.lastModified.
     */
    public boolean setConnFileName(String fileName){
        try {
            connFileName=fileName;
            File jsonFile = new File(fileName);
            lastUpdateTime=jsonFile.lastModified();
            FileInputStream fis = new FileInputStream(jsonFile);
            InputStreamReader inputStreamReader = new InputStreamReader(fis, "UTF-8");
            BufferedReader in = new BufferedReader(inputStreamReader);
            StringBuffer sb = new StringBuffer();
            String str;
            // Lines are joined without separators, which is enough for JSON but joins any string
            // that spans lines.
            while ((str = in.readLine()) != null) {
                sb.append(str);
            }
            in.close();
            String jsonText = sb.toString();
            JSONArray jsonArray = JSONArray.parseArray(jsonText);
            for(int i=0;i<jsonArray.size();i++){
                JSONObject object=jsonArray.getJSONObject(i);
                String name=object.getString("name");
                // Entries are added on top of what is already stored; a repeated name replaces the
                // earlier entry.
                connObject.put(name,object);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    public long getLastUpdateTime(){
        return lastUpdateTime;
    }
    public void setConnObject(JSONArray jsonArray){
        for(int i=0;i<jsonArray.size();i++){
            JSONObject object=jsonArray.getJSONObject(i);
            String name=object.getString("name");
            connObject.put(name,object);
        }
    }
    /**
     * Only the first array entry's "type" decides which driver class is loaded; an unmatched type
     * still returns true, while an empty array or an unreadable file returns false.
     */
    public boolean forClassWithFirst(String path){
        try{
            File jsonFile = new File(path);
            FileInputStream fis = new FileInputStream(jsonFile);
            InputStreamReader inputStreamReader = new InputStreamReader(fis,"UTF-8");
            BufferedReader in = new BufferedReader(inputStreamReader);
            StringBuffer sb = new StringBuffer();
            String str;
            while ((str = in.readLine()) != null) {
                sb.append(str);
            }
            in.close();
            String jsonText = sb.toString();
            JSONArray jsonArray=JSONArray.parseArray(jsonText);
            JSONObject object=jsonArray.getJSONObject(0);
            String type=object.getString("type");
            if("SQLITE".equals(type)){
                Class.forName("org.sqlite.JDBC");
            }else if("ORACLE".equals(type)){
                Class.forName("oracle.jdbc.driver.OracleDriver");
            }else if("MYSQL".equals(type)){
                Class.forName("com.mysql.cj.jdbc.Driver");
            }else if("SQL SERVER".equals(type)){
                Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            }else if("POSTGRESQL".equals(type)){
                Class.forName("org.postgresql.Driver");
            }else if("ODBC".equals(type)){
                Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
            }else if("EXCEL".equals(type)){
                Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
            }else if("ACCESS".equals(type)){
                Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
            }else if("SAP".equals(type)){
                Class.forName("com.sap.db.jdbc.Driver");
            }
            return true;
        }catch (Exception e){
            return false;
        }
    }
    /**
     * Takes the credentials from the named entry but the URL from the caller, and always loads the
     * PostgreSQL driver; an unknown name leaves object null and throws before the try block.
     */
    public boolean connect(String connName, String url) {
        JSONObject object = connObject.getJSONObject(connName);
        String username = object.getString("username");
        String password = object.getString("password");
        try{
            Class.forName("org.postgresql.Driver");
            connection = DriverManager.getConnection(url, username, password);
            return true;
        }catch (Exception e) {
            return false;
        }
    }
    public boolean connect(String url, String username, String password) {
        try {
            Class.forName("org.postgresql.Driver");
            connection = DriverManager.getConnection(url, username, password);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens and closes its own connection, lists every table outside pg_catalog and
     * information_schema as "schema.table", and returns one 1-based page as JSON with "total" and
     * "page"; returns null on any error.
     */
    public static String getTableName(String type,String url, String username, String password,int page,int pageSize,String keyword) {
        JSONObject res=new JSONObject();
        JSONArray tables=new JSONArray();
        String sql = "SELECT schemaname as sc,tablename  as TABLE_NAME FROM pg_tables WHERE schemaname NOT IN ('pg_catalog', 'information_schema');";
        System.out.println("sql:" + sql);
        try {
            Class.forName("org.postgresql.Driver");
            Connection connection = DriverManager.getConnection(url, username, password);
            PreparedStatement ps = connection.prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String tableName = rs.getString("TABLE_NAME");
                String schemaName = rs.getString("sc");
                System.out.println(schemaName);
                // A null keyword keeps every table; otherwise only names containing it are kept,
                // with case-sensitive matching on the table name alone.
                if(keyword!=null) {
                    if (tableName.contains(keyword)) {
                        tables.add(schemaName+"."+tableName);
                    }
                }else{
                    tables.add(schemaName+"."+tableName);
                }
            }
            rs.close();
            ps.close();
            connection.close();

            JSONArray pageArray=new JSONArray();
            // For page 2 with pageSize 10 this takes indexes 10 to 19; if only 14 tables matched,
            // the loop stops after index 13 and "total" is still 14.
            int start=pageSize*(page-1);
            int end=pageSize*page;
            for(int i=start;i<end;i++) {
                if(i<tables.size()) {
                    String tableName = tables.getString(i);
                    pageArray.add(tableName);
                }else{
                    break;
                }
            }
            res.put("total",tables.size());
            res.put("page",pageArray);
            return  res.toJSONString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Needs connect to have run first, since it uses the shared connection; the caller's SQL is
     * wrapped in a count query for "total", then up to count rows are copied into ordered maps
     * under "list".
     */
    public JSONObject getResultsByPage(String connName, String sql,int count) {
        JSONObject object = connObject.getJSONObject(connName);
        // An unknown connName makes object null, so this call throws outside the try and the
        // exception reaches the caller instead of giving null.
        object.getString("type");
        JSONObject res=new JSONObject();
        List<Map<String, Object>> list = new ArrayList<>();
        try {
            Class.forName("org.postgresql.Driver");

            int total=0;
            // The subquery needs an alias, so the SQL must be a plain SELECT that can sit inside
            // FROM (...); a trailing semicolon would break it.
            String totalSql="select count(*) from ("+sql+") A";
            PreparedStatement ps1 = connection.prepareStatement(totalSql);
            ResultSet rs1 = ps1.executeQuery();
            while(rs1.next()) {
                total=rs1.getInt(1);
            }
            res.put("total",total);

            ps = connection.prepareStatement(sql);
            rs = ps.executeQuery();
            ResultSetMetaData metaData=rs.getMetaData();
            // rs.next() runs before count is checked, so the cursor moves one row past the last
            // row copied; a count of 0 or less gives an empty list.
            while (rs.next() && count>0) {
                Map<String, Object> map = new LinkedHashMap<>();
                int cols_len=metaData.getColumnCount();
                for(int i=0;i<cols_len;i++){
                    String col_name = metaData.getColumnLabel(i+1);
                    // The label is preferred so that aliases in the SQL become map keys; the
                    // column name is only a fallback.
                    if(col_name==null){
                        col_name = metaData.getColumnName(i+1);
                    }
                    Object col_value = rs.getObject(i+1);
                    // Every value is stored as a string, and SQL NULL becomes an empty string, so
                    // NULL and '' cannot be told apart in the result.
                    if (col_value == null)
                        col_value = "";
                    else
                        col_value= col_value.toString();

                    map.put(col_name, col_value);
                }
                list.add(map);
                count--;
            }
            res.put("list",list);
            return  res;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Opens and closes a connection only to see whether the URL and credentials work; the type
     * argument does not affect which driver is loaded.
     */
    public static boolean testConnection(String type, String url, String username, String password) {
        try {
            Class.forName("org.postgresql.Driver");
            Connection connection = DriverManager.getConnection(url, username, password);
            connection.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Runs the query into the shared rs, so the cursor stays open and next() and the getters can
     * be used afterwards; the returned JSON array holds the column labels in order.
     */
    public String getFieldNames(String sqlStr){
        JSONArray names=new JSONArray();
        try {
            Class.forName("org.postgresql.Driver");
            PreparedStatement ps = connection.prepareStatement(sqlStr);
            rs = ps.executeQuery();
            ResultSetMetaData data = rs.getMetaData();
            for (int i = 1; i <= data.getColumnCount(); i++) {
                String columnName = data.getColumnLabel(i);
                names.add(columnName);
            }
        } catch (Exception e) {
            return null;
        }
        return names.toString();
    }
    public boolean next(){
        try{
            return rs.next();
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Index is 1-based as in JDBC. LONGVARCHAR, NCHAR and LONGNVARCHAR give 1, while CHAR, VARCHAR
     * and NVARCHAR give 10; any other unlisted SQL type also gives 1, and 0 means the metadata
     * lookup failed.
     */
    public int getFieldTypeByIndex(int index){
        try {
            ResultSetMetaData data = rs.getMetaData();
            int columnType = data.getColumnType(index);
            /**
             * 字段数据类型 1.String  2.Int    3.Double   4.date  5.time/timestamp  6.Boolean  7.Binary  8.Long 9.Decimal  10.Char  11.Clob
             */
            if(columnType ==java.sql.Types.LONGVARCHAR || columnType ==java.sql.Types.NCHAR || columnType ==java.sql.Types.LONGNVARCHAR){
                return 1;
            }else if(java.sql.Types.BIT==columnType || java.sql.Types.TINYINT ==columnType ||
                    java.sql.Types.SMALLINT ==columnType|| java.sql.Types.INTEGER ==columnType ){
                return 2;
            }else if(java.sql.Types.DOUBLE ==columnType
                    || java.sql.Types.FLOAT ==columnType || java.sql.Types.REAL ==columnType){
                return 3;
            }else if(java.sql.Types.DATE ==columnType){
                return 4;
            }else if(java.sql.Types.TIME ==columnType
                    || java.sql.Types.TIMESTAMP ==columnType){
                return 5;
            }else if(java.sql.Types.BOOLEAN ==columnType){
                return 6;
            }else if(java.sql.Types.LONGVARBINARY==columnType){
                return 7;
            }else if(java.sql.Types.DECIMAL==columnType || java.sql.Types.NUMERIC ==columnType){
                return 9;
            }else if(java.sql.Types.BIGINT==columnType){
                return 8;
            }else if(java.sql.Types.NVARCHAR==columnType
                    || java.sql.Types.CHAR ==columnType || java.sql.Types.VARCHAR ==columnType){
                return 10;
            }else if(java.sql.Types.CLOB==columnType){
                return 11;
            } else{
                return 1;
            }
        } catch (Exception e) {
            return 0;
        }
    }
    public String getFieldNameByIndex(int index){
        try {
            ResultSetMetaData data = rs.getMetaData();
            return data.getColumnLabel(index);
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * The type code is the one from getFieldTypeByIndex; every code from 1 to 10 except 4, 5 and 7
     * returns the raw text, with SQL NULL as an empty string.
     */
    public String getValueByIndex(int index,int type){
        try {
            if(type==1){
                String value=rs.getString(index);
                return value==null?"":value;
            }else if(type==2) {
                String value = rs.getString(index);
                return value==null?"":value;
            }else if(type==3) {
                String value=rs.getString(index);
                return value==null?"":value;
            }else if(type==4) {
                // Dates and timestamps are returned as epoch milliseconds in text, e.g. midnight
                // UTC on the epoch's second day gives "86400000".
                Timestamp timestamp =rs.getTimestamp(index);
                if(timestamp==null)return "";
                long time =timestamp.getTime();
                return String.valueOf(time);
            }else if(type==5) {
                Timestamp timestamp =rs.getTimestamp(index);
                if(timestamp==null)return "";
                long time =timestamp.getTime();
                return String.valueOf(time);
            }else if(type==6){
                return rs.getString(index)==null?"":rs.getString(index);
            }else if(type==7){
                // A NULL blob makes getBinaryStream throw, which is caught and gives null instead
                // of an empty string.
                Blob blob =rs.getBlob(index);
                InputStream blobStream = blob.getBinaryStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[100];
                int n = 0;
                while (-1 != (n = blobStream.read(buffer))) {
                    output.write(buffer, 0, n);
                }
                // The MIME encoder splits output into 76-character lines with CRLF, so the text
                // holds line breaks for larger values.
                return Base64.getMimeEncoder().encodeToString(output.toByteArray());
            }else if(type==8){
                String value=rs.getString(index);
                return value==null?"":value;
            }else if(type==9 || type==10){
                String value= rs.getString(index);
                return value==null?"":value;
            }else{
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Uses the same type codes as getValueByIndex; an unknown code or any exception counts as
     * null.
     */
    public boolean getIsNullByIndex(int index,int type){
        try {
            if(type==1){
                String value=rs.getString(index);
                return value==null;
            }else if(type==2) {
                String value = rs.getString(index);
                return value==null;
            }else if(type==3) {
                String value=rs.getString(index);
                return value==null;
            }else if(type==4) {
                Timestamp timestamp =rs.getTimestamp(index);
                if(timestamp==null)return true;
                return false;
            }else if(type==5) {
                Timestamp timestamp =rs.getTimestamp(index);
                if(timestamp==null)return true;
                return false;
            }else if(type==6){
                return rs.getString(index)==null;
            }else if(type==7){
                Blob blob =rs.getBlob(index);
                return blob==null;
            }else if(type==8){
                String value=rs.getString(index);
                return value==null;
            }else if(type==9 || type==10){
                String value= rs.getString(index);
                return value==null;
            }else{
                return true;
            }
        } catch (Exception e) {
            return true;
        }
    }
    /**
     * JDBC returns 0 for SQL NULL, so a 0 here can mean NULL, a real 0 or a failed read; check
     * getIsNullByIndex when it matters.
     */
    public int getIntValueByIndex(int index){
        try {
            return rs.getInt(index);
        } catch (Exception e) {
            return 0;
        }
    }
    public long getLongValueByIndex(int index){
        try {
            return rs.getLong(index);
        } catch (Exception e) {
            return 0;
        }
    }
    public double getDoubleValueByIndex(int index){
        try {
            return rs.getDouble(index);
        } catch (Exception e) {
            return 0;
        }
    }
    public String getStringValueByIndex(int index){
        try {
            return rs.getString(index);
        } catch (Exception e) {
            return null;
        }
    }
    public byte[] getBytesValueByIndex(int index){
        try {
            return rs.getBytes(index);
        } catch (Exception e) {
            return null;
        }
    }
    public boolean getBooleanValueByIndex(int index){
        try {
            return rs.getBoolean(index);
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Returns epoch milliseconds, with 0 for NULL or on error, so a value at exactly the epoch
     * cannot be told from NULL.
     */
    public long getDateValueByIndex(int index){
        try {
            Date date = rs.getDate(index);
            return date==null?0L:date.getTime();
        } catch (Exception e) {
            return 0;
        }
    }
    public long getDateTimeValueByIndex(int index){
        try {
            Timestamp time=rs.getTimestamp(index);
            return time==null?0L:time.getTime();
        } catch (Exception e) {
            return 0;
        }
    }
    /**
     * The array is sized from blob.length() cast to int, and the loop keeps reading until it is
     * full because a single read may return fewer bytes; if the stream ends early the rest stays
     * zero.
     */
    public byte[] getBlobValueByIndex(int index){
        try {
            Blob blob = rs.getBlob(index);
            InputStream is =  new BufferedInputStream(blob.getBinaryStream());
            byte[] bytes = new byte[(int) blob.length()];
            int len = bytes.length;
            int offset = 0;
            int read = 0;
            while (offset < len && (read = is.read(bytes, offset, len - offset)) >= 0) {
                offset += read;
            }
            return bytes;
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * The whole CLOB is read into memory and returned as UTF-8 bytes, not as a String.
     */
    public byte[] getClobValueByIndex(int index){
        try {
            Clob clob=rs.getClob(index);
            Reader reader = clob.getCharacterStream();
            BufferedReader br = new BufferedReader(reader);
            StringBuilder stringBuilder = new StringBuilder();
            char[] buffer = new char[1024]; // 设置缓冲区大小为1024字符
            int bytesRead;
            // 使用循环分块读取字符
            while ((bytesRead = br.read(buffer)) != -1) {
                stringBuilder.append(buffer, 0, bytesRead);
            }
            String str=stringBuilder.toString();
            return str.getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Replaces the shared statement and cursor without closing the previous ones; the fetch size
     * is only a hint to the driver for how many rows to fetch at a time.
     */
    public boolean open(String sql,int fetchSize){
        try {
            ps = connection.prepareStatement(sql);
            ps.setFetchSize(fetchSize);
            rs = ps.executeQuery();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Closes only the cursor and statement and keeps the connection for further queries; if rs or
     * ps is null the exception is caught and false is returned.
     */
    public boolean close(){
        try{
            if(instance!=null){
                Method method=clz.getMethod("close");
                return (boolean)method.invoke(instance);
            }else {
                rs.close();
                ps.close();
                return true;
            }
        }catch (Exception e){
            return false;
        }
    }
    public int getFieldCount(){
        try {
            ResultSetMetaData data = rs.getMetaData();
            return data.getColumnCount();
        } catch (Exception e) {
            return 0;
        }
    }
    /**
     * Loads a driver class by substring of the named entry's URL and returns that URL. The checks
     * are case-sensitive and the first match wins, so their order decides which driver loads.
     */
    public String getConnURL(String connName){
        try {
            JSONObject object=connObject.getJSONObject(connName);
            String url=object.getString("url");
            // An unknown connName gives a null object, so this line throws and the catch returns
            // null before the later null check is reached.
            if (url.contains("sqlite")){
                Class.forName("org.sqlite.JDBC");
            }else if (url.contains("postgresql")){
                Class.forName("org.postgresql.Driver");
            }else if(url.contains("oracle")){
                Class.forName("oracle.jdbc.driver.OracleDriver");
            }else if(url.contains("mysql")){
                Class.forName("com.mysql.cj.jdbc.Driver");
            }else if(url.contains("sqlserver")){
                Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            }else if(url.contains("odbc")){
                Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
            }else if(url.contains("Excel")){
                Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
            }else if(url.contains("Access")){
                Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
            }else if(url.contains("db2")){
                Class.forName("com.ibm.db2.jcc.DB2Driver");
            }else if(url.contains("informix")){
                Class.forName("com.informix.jdbc.IfxDriver");
            }else if(url.contains("hive")){
                Class.forName("org.apache.hive.jdbc.HiveDriver");
            }else if(url.contains("sap")){
                Class.forName("com.sap.db.jdbc.Driver");
            }else if(url.contains("ignite")) {
                Class.forName("org.apache.ignite.IgniteJdbcDriver");
            }else if(url.contains("oceanbase")){
                Class.forName("com.oceanbase.jdbc.Driver");
            }


            // connObject is created with the instance and object has already been used above, so
            // the URL is what normally comes back.
            if(connObject==null || object==null){
                return null;
            }else{
                return object.getString("url");
            }
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Both methods return fixed values that do not depend on any state.
     */
    public int getIntTest(){
        return 6;
    }
    public String getStringTest(){
        return "示例公司ABC122!@#";
    }

    /**
     * Resets indexNum, then either delegates or closes the cursor, statement and connection in
     * that order; only connection is set to null, so rs and ps still point to closed objects.
     */
    public boolean disConnect(){
        indexNum=-1;
        try{
            if(instance!=null){
                Method method=clz.getMethod("disConnect");
                boolean flag=(boolean)method.invoke(instance);
                instance=null;
                return flag;
            }else{
                if(rs !=null){
                    rs.close();
                }
                if(ps !=null){
                    ps.close();
                }
                if(connection !=null){
                    connection.close();
                    connection=null;
                }
                return true;
            }
        }catch (Exception e){
            return false;
        }
    }
    public long  getLastConnectTime(){
        return  lastConnectTime;
    }
    /**
     * Reports only whether a connection object is held, not whether it is still open or usable.
     */
    public boolean isCacheObject(){
        if(connection==null)return  false;
        return true;
    }

    public static void main(String[] args) throws Exception {
    }
}
