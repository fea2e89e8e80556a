/*
 * Reads a JSON file as a one-table record source and exposes it through a cursor interface.
 * connect loads the file into httpResult, an object whose first key, kept in tableKey, names an
 * array of row objects. next then moves indexNum through that array, and the value getters read
 * the field at a 1-based position, counted in the key order of the current row. Field names, count
 * and types come from the first row only. A separate map of named connection entries, filled from
 * a file or from memory, backs getConnURL, while getTableName and testConnection are static, read
 * the file themselves and touch no instance state.
 */
package com.solronor.database;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Txt {
	/**
	 * Connection entries keyed by their "name" field; a later entry with the same name replaces
	 * the earlier one.
	 */
	public JSONObject connObject = new JSONObject();
    // 用于游标移动
    public int indexNum = -1;
    // 从文件读取的JSON数据
    public JSONObject httpResult = new JSONObject();
    // 当前表名
    public String tableKey;
	//set数据库连接信息      
    public boolean setConnFileName(String inFileName) {
		// The file must hold a JSON array of objects, and its lines are joined without separators
		// before parsing. Any failure, including a missing file or malformed JSON, returns false;
		// entries stored before an exception in the loop stay in connObject.
		try{	File jsonFile = new File(inFileName);
		
			FileInputStream fis = new FileInputStream(jsonFile);
			
			InputStreamReader inputStreamReader = new InputStreamReader(fis,"UTF-8");
			BufferedReader in = new BufferedReader(inputStreamReader);
    		
			StringBuffer sb = new StringBuffer();  
			String str;
			
			while( (str = in.readLine()) != null ){ 
				sb.append(str);
			}
			
			in.close();
			
			String jsonText = sb.toString();
			JSONArray jsonArray = JSONArray.parseArray(jsonText);
			
			for(int i = 0 ; i < jsonArray.size(); i++)
	    	{
	    		JSONObject object = jsonArray.getJSONObject(i);
	    		String name = object.getString("name");
		    	connObject.put(name,object);
	    	}
			return true;
		}catch(Exception e){
			return false;
		}
	}
	// 内存方式输入数据库连接信息
	public void setConnObject(JSONArray inObject)
	{		
	    // Keys entries the same way as setConnFileName, but exceptions are not caught here.
	    for(int i = 0 ; i < inObject.size(); i++)
	    {
	    	JSONObject object = inObject.getJSONObject(i);
	    	String name = object.getString("name");
	    	
	    	connObject.put(name,object);
	    }
	}
    /**
     * 读取文件中的JSON数据，第一个键作为表名
     * @param connName          连接名
     * @param inFileName        文件名
     * @return true, 成功
     * @return false, 失败
     */
   	   
    public  boolean  connect(String connName ,String inFileName){	
    	
    InputStream is = null;
    BufferedReader br = null;
    String result = null; 
 	try { 
 		File file = new File(inFileName);
 		InputStream inputStream = new FileInputStream(file);
 		StringBuilder sb = new StringBuilder();
 		br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
 		String line;
 		// Line breaks are dropped; JSON treats them as whitespace between tokens, so parsing is
 		// unaffected.
 		while((line = br.readLine()) != null){
 			sb.append(line);
 		}
 		result = sb.toString();
 		// OrderedField keeps keys in file order, both for the top-level table names and for each
 		// row's fields, so 1-based field indexes follow the file's column order.
 		httpResult=JSONObject.parseObject(result, Feature.OrderedField);
 		
 		Iterator<String > tableNames = httpResult.keySet().iterator();
 		// Only the first top-level key becomes the table. An object with no keys makes next()
 		// throw NoSuchElementException, and neither that nor a JSON parse error is caught here, so
 		// both reach the caller. The cursor is not reset, so a second connect keeps the previous
 		// indexNum; call disConnect first to start again at row 0.
 		tableKey = tableNames.next();
 		inputStream.close();
 		return true;
 	} catch (MalformedURLException e) { 
 		// On a read failure the message is written to a new file on drive D:, named by the current
 		// time in milliseconds. Failures while writing it are ignored, and the method still
 		// returns false.
 		try{
 			e.printStackTrace(); 
 			File file = new File("D:"+File.separator+System.currentTimeMillis()+".txt");
 			file.createNewFile();
 			FileWriter fileWriter = new FileWriter(file);
 			fileWriter.write(e.getMessage());
 			fileWriter.close();
		}catch(Exception ex){}
 		return false;
 	} catch (IOException e) {
 		try{e.printStackTrace(); 
 			File file = new File("D:"+File.separator+System.currentTimeMillis()+".txt");
 			file.createNewFile();
 			FileWriter fileWriter = new FileWriter(file);
 			fileWriter.write(e.getMessage());
 			fileWriter.close();
		}catch(Exception ex){}
 		return false;
 	} finally{ 
 		if(null != br){ 
 			try { 
 				br.close(); 
 			} catch (IOException e) { 
 				e.printStackTrace(); 
 				
 			} 
 		} 
 		if(null != is){ 
 			try { 
 				is.close(); 
 			} catch (IOException e) { 
 				e.printStackTrace(); 
 				
 			} 
 		} 
 	} 
    	
    }	
    public  boolean  connect(String id ,String tableName,String pwd){	
    	
    	return true;
    }
	/**
	 * Lists every top-level key of the file under "page", with "total" fixed at 1, and returns the
	 * result as a JSON string, or null on any failure. sName, pwd and catlog are not read.
	 */
	public static String getTableName(String sName,String inFileName, String pwd,String catlog )
	{
		JSONArray tables = new JSONArray();
		
        InputStream is = null;
        BufferedReader br = null;
        String result = null;
        String tableKey = "";
        String sheetName = null;
        
        JSONObject res = new JSONObject();
     	try { 
     		File file = new File(inFileName);
     		InputStream inputStream = new FileInputStream(file);
     		StringBuilder sb = new StringBuilder();
     		br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
     		String line;
     		while((line = br.readLine()) != null){
     			sb.append(line);
     		}
     		result = sb.toString();
     		// Unlike connect, this parse does not use OrderedField, so the key order in "page" may
     		// differ from the file.
     		JSONObject curObj =JSONObject.parseObject(result);
     		 Set<String> keySets = curObj.keySet();
     		      Iterator<String> keys = keySets.iterator();
     		      while(keys.hasNext()) {
     		          String key1 = keys.next();
     		          tables.add(key1);
     		      }
     		res.put("total", 1);
 			res.put("page", tables);
     		 		
     		inputStream.close();
     		
     	}
     	catch(Exception e) 
        { 
            e.printStackTrace(); 
            return null;
        }
     	finally { 
     		if(null != br){ 
     			try { 
     				br.close(); 
     			} catch (IOException e) { 
     				e.printStackTrace(); 
     				
     			} 
     		} 
     		if(null != is){ 
     			try { 
     				is.close(); 
     			} catch (IOException e) { 
     				e.printStackTrace(); 
     				
     			} 
     		} 
     	} 
        return res.toString();
	}
	/**
	 * Copies the first pageSize rows of the table into HashMaps, so field order is not kept, and
	 * reports the full row count as "total". For example, 5 rows with pageSize 3 give 3 maps and
	 * total 5, and pageSize 10 gives 5 maps. connName and sql are not read, and the cursor does
	 * not move.
	 */
	public  JSONObject getResultsByPage(String connName,String sql,int pageSize){
		List<Map> list = new ArrayList();
		JSONObject res = new JSONObject();
		
		JSONArray value= httpResult.getJSONArray(tableKey);
		for(int i=0;i<pageSize;i++){
			Map map = new HashMap<String,Object>();
			// This bound check stops at the last row when pageSize exceeds the row count; a null
			// row still adds an empty map.
			if(i<value.size()){
			JSONObject  object1 = value.getJSONObject(i);
			if(object1!=null){
			Iterator<String> item1Iterator = object1.keySet().iterator();
	      	while (item1Iterator.hasNext()) {
	      		String key1 = item1Iterator.next();
	      		map.put(key1,object1.get(key1));
	      	}
			}
			list.add(map);
			}
			
		}
		res.put("total", value.size());
		res.put("list", list);
		return res;
	}
	
	
    /// <summary>
    /// 测试连接
    /// </summary>
    /// @param inFileName 地址
	public static boolean testConnection(String sName, String inFileName, String pwd  ,String catlog){
		// Only checks that a stream can be opened on the file's URL; the content is neither read
		// nor parsed, and the finally block closes the stream. sName, pwd and catlog are not read.
		try{
	        InputStream is = null;
	        BufferedReader br = null;
	
	     	try { 
	     		is = new File(inFileName).toURI().toURL().openStream();
	     		return true;
	     	} catch (MalformedURLException e) { 
	     		e.printStackTrace(); 
	     		return false;
	     	} catch (IOException e) { 
	     		e.printStackTrace(); 
	     		return false;
	     	} finally{ 
	     		if(null != br){ 
	     			try { 
	     				br.close(); 
	     			} catch (IOException e) { 
	     				e.printStackTrace(); 
	     				
	     			} 
	     		} 
	     		if(null != is){ 
	     			try { 
	     				is.close(); 
	     			} catch (IOException e) { 
	     				e.printStackTrace(); 
	     				
	     			} 
	     		} 
	     	} 
		}catch(Exception e){
			return false;
		}
	}
	   /**
     * 获取字段名的json数组串
     * @param sql   未使用
     * @return  字段名的json串
     */
    public String getFieldNames(String sql)
    {
    	 // Names come from the first row in key order. With nothing loaded the result is "[]", and
    	 // any exception, such as one from an empty row array, gives null.
    	 JSONArray names = new JSONArray();
    	 try{
    	 if(httpResult.size()>0){
        		JSONArray value= httpResult.getJSONArray(tableKey);
        		JSONObject  item = value.getJSONObject(0);
        		
        		Iterator<String> itemIterator = item.keySet().iterator();
              	while (itemIterator.hasNext()) {
              		String key1 = itemIterator.next();
              		names.add(key1);
              	}
        	}
    	 }catch(Exception e) 
    	    { 
			    	 return null;
    	 }
    	
    	 return names.toString() ;
    }
    /**
     * 
     * @return false, no next record
     * @return true, has next record
     */
    public  boolean next(){  
        // Moves indexNum forward only while a later row exists, so it stops at the last row and
        // stays there. With 3 rows, the first three calls move it from -1 to 0, 1 and 2 and return
        // true. The fourth finds 2 < 2 false and returns false, leaving indexNum at 2. A missing
        // table array is caught and also gives false.
        try{
      	if(httpResult.size()>0){
    		JSONArray value= httpResult.getJSONArray(tableKey);
    		if(indexNum<value.size()-1) indexNum++;
    		else return false;
    	}else return false;
      	}catch(Exception e){
      		return false;
      	}
    	return true;
    }
    
    /**
     * 根据索引，获取字段的类型
     * @param index     字段索引
     * @return 0, 字段类型未知
     * @return ieltype, 字段类型
     */
    public int getFieldTypeByIndex(int index)
    {
    	// Infers the type from the first row's value only: text that parses as an int gives 2,
    	// otherwise as a double 3, otherwise 1. For example "42" gives 2, "4.2" gives 3 and "abc"
    	// gives 1. A null value or an index with no matching field also gives 1, while no data or
    	// an exception gives 0.
    	try{
    	if(httpResult.size()>0){
    		JSONArray value= httpResult.getJSONArray(tableKey);
    		JSONObject  item = value.getJSONObject(0);
    		Iterator<String> itemIterator = item.keySet().iterator();
          	int i=1;
          	while (itemIterator.hasNext()) {
          		String key1 = itemIterator.next();
          		String value1 = item.getString(key1);
          		
          		if(i==index){
          			try
          			{
          				Integer.parseInt(value1);
          				return 2;
          			}
          			catch(Exception e)
          			{
          			}
          			try
          			{
          				Double.parseDouble(value1);
          				return 3;
          			}
          			catch(Exception e)
          			{
          			}
          			return 1;
          			}
          		i++;
          	}
          	return 1;
    	}
      	}catch(Exception e){
      		return 0;
      	}
    	return 0;
    }
    
    /**
     * 获取字段名
     * @param index 字段序号
     * @return      索引为index的字段名
     */
    public String getFieldNameByIndex(int index)
    {
    	// Positions are 1-based over the first row's keys; an index of 0, a negative index or one
    	// past the field count gives null.
    	try{
    	if(httpResult.size()>0){
    		JSONArray value= httpResult.getJSONArray(tableKey);
    		JSONObject  item = value.getJSONObject(0);
    		
    		Iterator<String> itemIterator = item.keySet().iterator();
          	int i=1;
          	while (itemIterator.hasNext()) {
          		String key1 = itemIterator.next();
          		if(i==index){
      			return key1;
      			}
          		i++;
          	}
    	}
    	}catch(Exception e){
			return null;	
    	}
    	return null;
    }
    
    /**
     * 获取字段值
     * @param index     字段索引
     * @param ieltype   字段类型
     * @return          索引为index的字段值
     */
    public String getValueByIndex(int index, int ieltype)
    {
    	// Unlike the typed getters, this reads only the tableKey array, at the cursor row; ieltype
    	// is not read. Before the first next(), indexNum is -1, the row lookup throws, and the
    	// result is null.
    	try{
      	if(httpResult.size()>0){
      		
      		JSONArray value= httpResult.getJSONArray(tableKey);
      		JSONObject  item = value.getJSONObject(indexNum);
      		Iterator<String> itemIterator = item.keySet().iterator();
            	int i=1;
            	while (itemIterator.hasNext()) {
            		String key1 = itemIterator.next();
            		String value1 = item.getString(key1);
            		
            		if(i==index){
            			return value1;
            			}
            		i++;
            	}
      	}
      	}catch(Exception e){
      		return null;
    	 }
    	return null;
    }
    
    /**
     * Reports true for a null field value, and also when no field has that index or any exception
     * occurs, such as with a cursor of -1. ieltype is not read.
     */
    public boolean getIsNullByIndex(int index, int ieltype){
    	try{
	    	String  result = null;
	       	// Walks every top-level key in file order, not only tableKey. The current row of the
	       	// first table is checked first, and an index past its field count moves on to the row
	       	// at the same cursor position in the next table.
	       	Iterator<String> httpIterator = httpResult.keySet().iterator();
	       	while (httpIterator.hasNext()) {
	       		String key = httpIterator.next();
	      
      	JSONArray value= httpResult.getJSONArray(key);
      	JSONObject  item = value.getJSONObject(indexNum);
      	
      	Iterator<String> itemIterator = item.keySet().iterator();
      	int i=1;
      	while (itemIterator.hasNext()) {
      		String key1 = itemIterator.next();
      		String value1 = item.getString(key1);
      		
      		if(i==index){
      			return value1 == null;
      			}
      		i++;
      	}
       	}
	    	}catch(Exception e){
	    		return true;
	    	}
    	
    	return true;
    }
    /**
     * Uses the same lookup as getIsNullByIndex, then Integer.parseInt. Text such as "4.2", a null
     * value, a missing index or a bad cursor all end in an exception and return 0, so 0 cannot be
     * told apart from a stored zero.
     */
    public int getIntValueByIndex(int index)
    {
    	try{
	    	String  result = null;
	       	Iterator<String> httpIterator = httpResult.keySet().iterator();
	       	while (httpIterator.hasNext()) {
	       		String key = httpIterator.next();
	      
  		JSONArray value= httpResult.getJSONArray(key);
  		JSONObject  item = value.getJSONObject(indexNum);
  		
  		Iterator<String> itemIterator = item.keySet().iterator();
  		int i=1;
  		while (itemIterator.hasNext()) {
  			String key1 = itemIterator.next();
  			String value1 = item.getString(key1);

  			if(i==index){
  				return Integer.parseInt(value1);
  				}
  			i++;
  		}
       	}
	    	// Reached only when no table has the index; parsing null throws, and the catch turns
	    	// that into 0.
	    	return Integer.parseInt(result);
    	}catch(Exception e){
    		return 0;
    	}
    }
    /**
     * Same lookup as getIntValueByIndex but with Long.parseLong, so values beyond int range, such
     * as "3000000000", parse here; failures give 0.
     */
    public long  getLongValueByIndex(int index)
    {
    	try{
	    	String  result = null;
	       	Iterator<String> httpIterator = httpResult.keySet().iterator();
	       	while (httpIterator.hasNext()) {
	       		String key = httpIterator.next();
	      
  	  		JSONArray value= httpResult.getJSONArray(key);
  	  		JSONObject  item = value.getJSONObject(indexNum);
  	  		
  	  		Iterator<String> itemIterator = item.keySet().iterator();
  	  		int i=1;
  	  		while (itemIterator.hasNext()) {
  	  			String key1 = itemIterator.next();
  	  			String value1 = item.getString(key1);

  	  			if(i==index){
  	  				return Long.parseLong(value1);
  	  				}
  	  			i++;
  	  		}
       		}
	    	return Long.parseLong(result);
	    	}catch(Exception e){
	    		return 0;
	    	}
    }
    /**
     * Same lookup with Double.parseDouble, so "1e3" gives 1000.0; failures give 0.0.
     */
    public double getDoubleValueByIndex(int index)
    {
    	try{
	    	String  result = null;
	       	Iterator<String> httpIterator = httpResult.keySet().iterator();
	       	while (httpIterator.hasNext()) {
	       		String key = httpIterator.next();
	      
  	  		JSONArray value= httpResult.getJSONArray(key);
  	  		JSONObject  item = value.getJSONObject(indexNum);
  	  		
  	  		Iterator<String> itemIterator = item.keySet().iterator();
  	  		int i=1;
  	  		while (itemIterator.hasNext()) {
  	  			String key1 = itemIterator.next();
  	  			String value1 = item.getString(key1);

  	  			if(i==index){
  	  				return Double.parseDouble(value1);
  	  				}
  	  			i++;
  	  		}
       		}
	    	return Double.parseDouble(result);
	    	}catch(Exception e){
	    		return 0;
	    	}
    }
    /**
     * Returns the raw text. The result is null when the value is null, when no field matches, and
     * on any exception.
     */
    public String getStringValueByIndex(int index)
    {
    	try{
	    	String  result = null;
	       	Iterator<String> httpIterator = httpResult.keySet().iterator();
	       	while (httpIterator.hasNext()) {
	       		String key = httpIterator.next();
	      
  	  		JSONArray value= httpResult.getJSONArray(key);
  	  		JSONObject  item = value.getJSONObject(indexNum);
  	  		
  	  		Iterator<String> itemIterator = item.keySet().iterator();
  	  		int i=1;
  	  		while (itemIterator.hasNext()) {
  	  			String key1 = itemIterator.next();
  	  			String value1 = item.getString(key1);

  	  			if(i==index){
  	  				return value1;
  	  				}
  	  			i++;
  	  		}
       		}
	    	return result;
	    	}catch(Exception e){
	    		return null;
	    	}
    }
    public byte[] getBlobValueByIndex(int index)
    {
    return null;
    }
    /**
     * Boolean.parseBoolean accepts "true" in any case and gives false for everything else,
     * including null, so a missing index also yields false.
     */
    public boolean getBooleanValueByIndex(int index) {
    	try{
    	String  result = null;
       	Iterator<String> httpIterator = httpResult.keySet().iterator();
       	while (httpIterator.hasNext()) {
       		String key = httpIterator.next();
      
  		JSONArray value= httpResult.getJSONArray(key);
  		JSONObject  item = value.getJSONObject(indexNum);
  		
  		Iterator<String> itemIterator = item.keySet().iterator();
  		int i=1;
  		while (itemIterator.hasNext()) {
  			String key1 = itemIterator.next();
  			String value1 = item.getString(key1);

  			if(i==index){
  				return Boolean.parseBoolean(value1);
  				}
  			i++;
  		}
   		}
    	return Boolean.parseBoolean(result);
    	}catch(Exception e){
    		return false;
    	}
    	}
 
    /**
     * Same lookup as the other typed getters; the value must be integer text, and anything else
     * gives 0.
     */
    public long getDateValueByIndex(int index)
    {
    	try{
    		String  result = null;
    		Iterator<String> httpIterator = httpResult.keySet().iterator();
    		while (httpIterator.hasNext()) {
    			String key = httpIterator.next();

    			JSONArray value= httpResult.getJSONArray(key);
    			JSONObject  item = value.getJSONObject(indexNum);

    			Iterator<String> itemIterator = item.keySet().iterator();
    			int i=1;
    			while (itemIterator.hasNext()) {
    				String key1 = itemIterator.next();
    				String value1 = item.getString(key1);

    				if(i==index){
    					return Long.parseLong(value1);
    				}
    				i++;
    			}
    		}
    		return Long.parseLong(result);
    	}catch(Exception e){
    		return 0;
    	}
    }
    /**
     * Same lookup and parsing as getDateValueByIndex: integer text only, and anything else gives
     * 0.
     */
    public long getDateTimeValueByIndex(int index)
    {
    	try{
    		String  result = null;
    		Iterator<String> httpIterator = httpResult.keySet().iterator();
    		while (httpIterator.hasNext()) {
    			String key = httpIterator.next();

    			JSONArray value= httpResult.getJSONArray(key);
    			JSONObject  item = value.getJSONObject(indexNum);

    			Iterator<String> itemIterator = item.keySet().iterator();
    			int i=1;
    			while (itemIterator.hasNext()) {
    				String key1 = itemIterator.next();
    				String value1 = item.getString(key1);

    				if(i==index){
    					return Long.parseLong(value1);
    				}
    				i++;
    			}
    		}
    		return Long.parseLong(result);
    	}catch(Exception e){
    		return 0;
    	}
    }
    
    /**
     * Reports only whether connect loaded any data; sql and on are not read, and the cursor stays
     * where it is.
     */
    public  boolean open(String sql, int on){
       if(httpResult.size()>0) return true;  	
       else return false;
    }
    
    public  boolean  close(){
    	return true;
    }

    /**
     * Counts the first row's keys; this method has no catch, so exceptions reach the caller.
     */
    public int getFieldCount()
    {
    	if(httpResult.size()>0){
    		int i = 0;
    		JSONArray value= httpResult.getJSONArray(tableKey);
    		JSONObject  item = value.getJSONObject(0);
    		i = item.keySet().size();
    		return i;
    		}else return 0;
    }
    
    /*
     * 获取连接信息中的URL
     * @param systemName    连接名
     */
    public String getConnURL(String systemName)
    {
    	// Returns the "url" of the named entry, or null when the name is unknown or the lookup
    	// throws.
    	try{
    		JSONObject object = connObject.getJSONObject(systemName);
    		if(connObject != null && object != null)
    			return object.getString("url");
    		else return null;
    	}catch(Exception e){
    		return null;
    	}
    }

    /**
     * Only rewinds the cursor, so the following next() returns row 0 again; the loaded data and
     * tableKey are kept.
     */
    public boolean disConnect(){
        indexNum =-1;
    	return true;

    }
		public static void main(String args[])
		{			
		}
}
