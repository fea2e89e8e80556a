/*
 * Runs a client-supplied SQL query against a named connection and returns one page of rows plus
 * the total row count as JSON for a grid. The sql and conn parameters arrive Base64-encoded over
 * URL-encoded text and are decoded first. The connection name is then looked up in a conn.json
 * array stored under conn/<ef_companyId> in the classpath root. MYSQL and SQLITE entries are paged
 * with LIMIT, ORACLE entries with nested ROWNUM filters; each path opens a SolroNorDB connection,
 * runs a count query and the page query, and turns every row into an ordered map of string values.
 * If the connection fails the result comes back empty; when no handled entry matches, or on any
 * exception, null is returned.
 */
package com.solronor.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solronor.database.SolroNorDB;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 表格数据获取服务
 */
@Controller
@RequestMapping("/grid")
public class GridController
{
    
    /**
     * 按连接名分页查询数据
     */
    @ResponseBody
    @RequestMapping(value = "/geneData", method = {RequestMethod.POST, RequestMethod.GET}, produces = "application/json;charset=UTF-8")
    public Object geneData(HttpServletRequest request)
    {
        
        // Filled only after a successful connect; otherwise it is returned with no keys.
        JSONObject result = new JSONObject();
        
        // All inputs are raw request parameters: page and limit must be numeric and sql and conn
        // valid Base64, or parsing throws and the method answers null.
        String sql = request.getParameter("sql");
        String limit = request.getParameter("limit");
        String page = request.getParameter("page");
        String conn = request.getParameter("conn");
        String companyId = request.getParameter("ef_companyId");
        
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // Declared outside the try so the finally block can reach it.
        SolroNorDB solroNorDB = null;
        try
        {
            //1.解码为字节数组
            Base64.Decoder decoder = Base64.getDecoder();
            // getDecoder uses the basic Base64 alphabet, so URL-safe '-' or '_' characters, or a
            // null sql, make decode throw.
            byte[] decodedByte = decoder.decode(sql);
            //2.将字节数组转换为String类
            sql = new String(decodedByte);
            // The bytes are read with the platform default charset and then URL-decoded as UTF-8,
            // so the client must send Base64 of a URL-encoded string.
            sql = URLDecoder.decode(sql, "UTF-8");
            // Every @# pair becomes a double quote character, e.g. select @#A@# from t becomes
            // select "A" from t.
            sql = sql.replaceAll("@#", "\"");
            
            // The connection name goes through the same Base64 then URL decoding as sql, but
            // without the @# replacement.
            byte[] decodedConnByte = decoder.decode(conn);
            conn = new String(decodedConnByte);
            conn = URLDecoder.decode(conn, "UTF-8");
            
            int pageNumber = Integer.parseInt(page);
            int pageSize = Integer.parseInt(limit);
            // start is a zero-based offset from a one-based page: page 3 with limit 20 gives start
            // 40 and end 60, meaning rows 41 to 60.
            int start = (pageNumber - 1) * pageSize;
            int end = pageNumber * pageSize;
            
            // uriDecode turns %20-style escapes in the classpath root's URL path back into
            // characters, so a directory with spaces still resolves as a File.
            String classesPath = StringUtils.uriDecode(this.getClass().getClassLoader().getResource("").getPath(), StandardCharsets.UTF_8);
            String fileName = "conn.json";
            // Each company has its own file at <classes>/conn/<ef_companyId>/conn.json; if it does
            // not exist the method falls through to return null.
            File file =
                new File(classesPath + File.separator + "conn" + File.separator + companyId + File.separator + fileName);
            if (file.exists())
            {
                String json = FileUtils.readFileToString(file, "UTF-8");
                
                // The file must hold a JSON array of objects carrying name, url and type.
                JSONArray jsonArray = JSONArray.parseArray(json);
                
                for (int i = 0; i < jsonArray.size(); i++)
                {
                    JSONObject connJson = jsonArray.getJSONObject(i);

                    String connName = connJson.getString("name");
                    String url = connJson.getString("url");
                    // Names are compared case-sensitively with the decoded conn; a matching MYSQL,
                    // SQLITE or ORACLE entry ends the method by returning, while a SQLSERVER match
                    // does nothing and the loop goes on.
                    if (connName.equals(conn))
                    {
                        String connType = connJson.getString("type");
                        if ("MYSQL".equals(connType) || "SQLITE".equals(connType))
                        {
                            // Wraps the query as a derived table and pages it with LIMIT
                            // offset,count; page 3 with limit 20 yields limit 40,20.
                            String pageSql = "select * from (" + sql + ") A limit " + start + "," + pageSize;
                            solroNorDB = new SolroNorDB();
                            // The SolroNorDB calls run in a fixed order: point it at this
                            // conn.json, look up the connection, connect with the entry's url,
                            // then open the page query; its public connection field is reused
                            // below for both statements.
                            solroNorDB.setConnFileName(file.getAbsolutePath());
                            solroNorDB.getConnURL(connName);
                            boolean flag = solroNorDB.connect(connName, url);
                            solroNorDB.open(pageSql, 0);
                            Connection connection = solroNorDB.connection;
                            // flag is connect's result; when false no query runs and the
                            // still-empty result is returned.
                            if (flag)
                            {
                                int returnVal = 0;
                                
                                // Counts every row of the unpaged query for the grid's total; the
                                // derived table needs an alias, here EFTABLE.
                                String totalSql = "select count(*) from (" + sql + ") EFTABLE";
                                PreparedStatement totalPs = connection.prepareStatement(totalSql);
                                ResultSet totalRs = totalPs.executeQuery();
                                // A count query yields one row, so the loop just keeps its single
                                // value.
                                while (totalRs.next())
                                {
                                    returnVal = totalRs.getInt(1);
                                }
                                result.put("count", returnVal);
                                
                                PreparedStatement ps = connection.prepareStatement(pageSql);
                                ResultSet rs = ps.executeQuery();
                                ResultSetMetaData metaData = rs.getMetaData();
                                while (rs.next())
                                {
                                    Map<String, Object> map = new LinkedHashMap<>();
                                    // JDBC columns are 1-based, hence j + 1 below; the
                                    // LinkedHashMap keeps columns in select order.
                                    int cols_len = metaData.getColumnCount();
                                    for (int j = 0; j < cols_len; j++)
                                    {
                                        // The column label (an AS alias if given) is preferred;
                                        // the underlying name is used only when the driver returns
                                        // no label.
                                        String col_name = metaData.getColumnLabel(j + 1);
                                        if (col_name == null)
                                        {
                                            col_name = metaData.getColumnName(j + 1);
                                        }
                                        Object col_value = rs.getObject(j + 1);
                                        // Every value is sent as its toString text and SQL NULL
                                        // becomes an empty string, so the client never receives
                                        // null or typed numbers.
                                        col_value = col_value == null ? "" : col_value.toString();
                                        map.put(col_name, col_value);
                                    }
                                    list.add(map);
                                }
                                
                                result.put("data", list);
                                // code 0 with an empty message marks a successful load for the
                                // grid client.
                                result.put("code", 0);
                                result.put("message", "");
                                
                                // close pairs with the earlier open and comes before disConnect;
                                // the finally block calls disConnect again.
                                solroNorDB.close();
                                solroNorDB.disConnect();
                            }
                            // Returned whether or not the connect succeeded, so a MYSQL or SQLITE
                            // match never reaches the final return null.
                            return result;
                        }
                        else if ("ORACLE".equals(connType))
                        {
                            int returnVal = 0;
                            
                            String totalSql = "select count(*) from (" + sql + ") EFTABLE";
                            
                            // The inner query keeps rows with ROWNUM up to end and tags each as
                            // RN, and the outer filter drops the first start; page 3 with limit 20
                            // keeps RN 41 to 60. ROWNUM is assigned as rows are returned, so the
                            // upper bound must sit inside.
                            String pageSql =
                                "SELECT * FROM " + " (SELECT EFTABLE.*, ROWNUM RN " + " FROM (" + sql
                                    + ") EFTABLE    " + " WHERE ROWNUM <= " + end + " )" + " WHERE RN > " + start + "";
                            solroNorDB = new SolroNorDB();
                            solroNorDB.setConnFileName(file.getAbsolutePath());
                            solroNorDB.getConnURL(connName);
                            boolean flag = solroNorDB.connect(connName, url);
                            solroNorDB.open(pageSql, 0);
                            Connection connection = solroNorDB.connection;
                            if (flag)
                            {
                                
                                // Same count-then-page sequence as the MYSQL branch, on the
                                // connection opened above.
                                PreparedStatement totalPs = connection.prepareStatement(totalSql);
                                ResultSet totalRs = totalPs.executeQuery();
                                while (totalRs.next())
                                {
                                    returnVal = totalRs.getInt(1);
                                }
                                result.put("count", returnVal);
                                
                                PreparedStatement ps = connection.prepareStatement(pageSql);
                                
                                ResultSet rs = ps.executeQuery();
                                ResultSetMetaData metaData = rs.getMetaData();
                                
                                while (rs.next())
                                {
                                    Map<String, Object> map = new LinkedHashMap<>();
                                    int cols_len = metaData.getColumnCount();
                                    for (int j = 0; j < cols_len; j++)
                                    {
                                        String col_name = metaData.getColumnLabel(j + 1);
                                        if (col_name == null)
                                        {
                                            col_name = metaData.getColumnName(j + 1);
                                        }
                                        Object col_value = rs.getObject(j + 1);
                                        col_value = col_value == null ? "" : col_value.toString();
                                        map.put(col_name, col_value);
                                    }
                                    list.add(map);
                                }
                                result.put("data", list);
                                result.put("code", 0);
                                result.put("message", "");
                                
                                solroNorDB.close();
                                solroNorDB.disConnect();
                            }
                            return result;
                        }
                        else if ("SQLSERVER".equals(connType))
                        {
                            
                        }
                    }
                }
                
            }
        }
        catch (Exception e)
        {
            // Any failure, from bad Base64 to a SQL error, is printed to standard error and
            // answered with null, so the client gets no error detail.
            e.printStackTrace();
            return null;
        }
        finally
        {
            // 出错或未连上时也释放连接(关闭连接即关闭其语句和结果集)
            if (solroNorDB != null)
            {
                solroNorDB.disConnect();
            }
        }
        // Reached when conn.json is absent or no MYSQL, SQLITE or ORACLE entry matches, e.g. only
        // a SQLSERVER entry.
        return null;
    }
}
