/*
 * Serves a JSON file as a read-only table source. connect parses a file whose top-level object
 * maps dataset names to arrays of row objects, keeps the parsed document in httpResult and picks
 * the first key as the current dataset in tableKey. Callers then check open, step the shared row
 * cursor indexNum with next and read columns of the current row through the typed getters, which
 * number columns from 1 in the row's key order. Column names, counts and guessed types come from
 * row 0 only, while getResultsByPage copies a prefix of rows without moving the cursor. A separate
 * map, filled from a JSON array of named connection objects, resolves a connection name to its
 * url, and disConnect rewinds the cursor for another pass.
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

public class Excel {

	/**
	 * Connection configs keyed by their "name" field; a later entry with a name already present
	 * replaces the earlier one, since put overwrites.
	 */
	public JSONObject connObject = new JSONObject();
	//当前数据行指针，初始为-1，由next()递增
	public int indexNum = -1;
	/**
	 * Whole parsed document from connect; it is empty until a connect succeeds, and the size
	 * checks in next, open and the metadata getters treat empty as no data.
	 */
	public JSONObject httpResult = new JSONObject();
	//当前数据集名字
	public String tableKey;

	/**
	 * Reads the whole file as UTF-8, joining lines without separators, and expects a JSON array of
	 * objects, each stored in connObject under its "name". Any failure, from a missing file to
	 * malformed JSON, returns false, but entries put before a failing element stay in connObject.
	 */
	public boolean setConnFileName(java.lang.String fileName) {
		try {
			File jsonFile = new File(fileName); 
			FileInputStream fis = new FileInputStream(jsonFile);  
	        InputStreamReader inputStreamReader = new InputStreamReader(fis, "UTF-8");  
	        BufferedReader in = new BufferedReader(inputStreamReader);  
	        StringBuffer sb = new StringBuffer();  
	        String str;  
	        while ((str = in.readLine()) != null) {  
	        	sb.append(str);  
	        }  
	        in.close();  
	        String jsonText = sb.toString();  
	        JSONArray jsonArray = JSONArray.parseArray(jsonText);
	        for(int i = 0; i < jsonArray.size(); i++) {
	        	JSONObject object = jsonArray.getJSONObject(i);
	        	String name = object.getString("name");
	        	connObject.put(name, object);
	        }
	        return true;
		}catch(Exception e) {
			
		}
		return false;
	}
	
	/**
	 * Same indexing as setConnFileName for an array already in memory; exceptions are not caught
	 * here and reach the caller.
	 */
	public void setConnObject(JSONArray jsonArray) {
		for(int i = 0; i < jsonArray.size(); i++) {
        	JSONObject object = jsonArray.getJSONObject(i);
        	String name = object.getString("name");
        	connObject.put(name, object);
        }
	}

	
	
	/**
	 * Parses the file at path url keeping key order, so the first key in the file becomes
	 * tableKey. IO failures write the message to a text file and return false. Parse errors and an
	 * empty object, where next on the key iterator throws, are not caught here and reach the
	 * caller. The cursor is left as it was, so call disConnect before reading a reloaded file.
	 */
	public boolean connect(java.lang.String connName, java.lang.String url) {
		InputStream is = null;
		BufferedReader br = null;
		String result = null;
		try 
		{
            File file = new File(url);
			InputStream inputStream = new FileInputStream(file);
			StringBuilder sb = new StringBuilder();
            br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();
            httpResult = JSONObject.parseObject(result, Feature.OrderedField);
            //第一个键作为当前数据集
            tableKey = httpResult.keySet().iterator().next();
			inputStream.close();
			return true;
        } 
		catch (MalformedURLException e) 
		{
        	try {
        		e.printStackTrace();
        		// The file is named after the current time in milliseconds, so each failure gets
        		// its own file; any error while writing it is ignored.
        		File file = new File("D:" + File.separator + System.currentTimeMillis() + ".txt");
        		file.createNewFile();
        		FileWriter fileWriter = new FileWriter(file);
        		fileWriter.write(e.getMessage());
        		fileWriter.close();
        	} catch(Exception exx){}
        } 
		catch (IOException e) 
		{
        	try {
        		e.printStackTrace();
        		File file = new File("D:" + File.separator + System.currentTimeMillis() + ".txt");
        		file.createNewFile();
        		FileWriter fileWriter = new FileWriter(file);
        		fileWriter.write(e.getMessage());
        		fileWriter.close();
        	} catch(Exception exx){}
        } 
		finally 
		{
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
        }
		return false;
	}
	
	public boolean connect(String url, String tableName, String password) {
		return true;
	}
	
	//返回格式 {"total":1,"page":[数据集名...]}
	public static String getTableName(String type, String url, String username, String password) {
		// Lists every top-level key as a dataset name; "total" is the constant 1, not the key
		// count, so keys a and b give {"total":1,"page":["a","b"]}. This parse does not ask for
		// ordered fields, so the listed order need not match the order that makes a key tableKey
		// in connect. Any failure returns null.
		JSONArray tables = new JSONArray();
		InputStream is = null;
		BufferedReader br = null;
		String result = null;
		try {
			File file = new File(url);
			InputStream inputStream = new FileInputStream(file);
			
			StringBuilder sb = new StringBuilder();
            br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();
            
            JSONObject curObj = JSONObject.parseObject(result);
            Set<String> keySets = curObj.keySet();
            Iterator<String> keys = keySets.iterator();
            while(keys.hasNext()) {
            	tables.add(keys.next());
            }
            
			JSONObject res = new JSONObject();
			res.put("total", 1);
			res.put("page", tables);
			inputStream.close();
			return res.toString();
		} catch(Exception e) {
			e.printStackTrace();
			return null;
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
		}
	}
	
	/**
	 * Copies up to count rows from the start of the current dataset into plain maps, leaving the
	 * cursor alone; total is the full row count, so 5 rows with count 3 give 3 maps and total 5,
	 * and count 10 gives 5 maps. A null array element becomes an empty map, and a missing dataset
	 * throws from value.size().
	 */
	public JSONObject getResultsByPage(java.lang.String connName, java.lang.String sql, int count) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		JSONObject res = new JSONObject();
		JSONArray value = httpResult.getJSONArray(tableKey);
		for(int i = 0; i < count; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			if(i < value.size()) {
				JSONObject object1 = value.getJSONObject(i);
				if(object1 != null) {
					Iterator<String> itemIterator = object1.keySet().iterator();
					while(itemIterator.hasNext()) {
						String key1 = itemIterator.next();
						map.put(key1, object1.get(key1));
					}
				}
				list.add(map);
			}
		}
		res.put("total", value.size());
		res.put("list", list);
		return res;
	}
	
	/**
	 * Returns true only if the path converts to a file URL and a stream opens on it; the stream is
	 * closed in finally. Nothing is parsed, so a readable non-JSON file still passes.
	 */
	public static boolean testConnection(String type, String url, String username, String password) {
		try {
			InputStream is = null;
			BufferedReader br = null;

	        try {
	            is = new File(url).toURI().toURL().openStream();
	            return true;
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
	        }
		}catch(Exception e) {
			
		}
		return false;
	}
	
	
	/**
	 * Column names are the keys of row 0 as a JSON array string; with no document loaded it
	 * returns "[]", and a missing or empty dataset throws inside and gives null.
	 */
	public String getFieldNames(java.lang.String sql) {
		JSONArray names = new JSONArray();
		try {
			
			if(httpResult.size() > 0) {
				JSONArray value = httpResult.getJSONArray(tableKey);
				JSONObject item = value.getJSONObject(0);
				Iterator<String> itemIterator = item.keySet().iterator();
				while(itemIterator.hasNext()) {
					names.add(itemIterator.next());
				}
			}
			
			return names.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Moves the cursor forward only while a later row exists: with 3 rows it goes from -1 to 0, 1
	 * and 2 returning true each time, then returns false and stays at 2. An empty dataset returns
	 * false at once and leaves -1.
	 */
	public boolean next() {
		try {
			if(httpResult.size() > 0) {
				JSONArray value = httpResult.getJSONArray(tableKey);
				if(indexNum >= value.size() - 1) {
					return false;
				}
				indexNum++;
				return true;	
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Guesses the type code of column index (1-based) from row 0, not from the cursor row: a value
	 * that parses as int gives 2, else one that parses as double gives 3, else 1. For example "12"
	 * gives 2, "1.5" or "1e3" gives 3, "abc" or null gives 1, and "3000000000" overflows int and
	 * gives 3. An index past the last column keeps 1; no document or any error gives 0.
	 */
	public int getFieldTypeByIndex(int index) {
		try {
			if(httpResult.size() > 0) {
				int type = 1;
				JSONArray value = httpResult.getJSONArray(tableKey);
				JSONObject item = value.getJSONObject(0);
				Iterator<String> itemIterator = item.keySet().iterator();
				int i = 1;
				while(itemIterator.hasNext()) {
					String key1 = itemIterator.next();
					String value1 = item.getString(key1);
					if(i == index) {
						//int 2
						//float 3
						//string 1
						try {
							Integer.parseInt(value1);
							type = 2;
							break;
						}catch(Exception ee) {
							try {
								Double.parseDouble(value1);
								type = 3;
								break;
							} catch(Exception ee1) {
								type = 1;
								break;
							}
						}
					}
					i++;
				}
				return type;
			}
			return 0;
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Returns the key at 1-based position index in row 0, so index 2 of {"id":..,"name":..} gives
	 * "name"; index 0, a negative index or one past the end gives null.
	 */
	public String getFieldNameByIndex(int index) {
		try {
			if(httpResult.size() > 0) {
				String fieldName = null;
				JSONArray value = httpResult.getJSONArray(tableKey);
				JSONObject item = value.getJSONObject(0);
				Iterator<String> itemIterator = item.keySet().iterator();
				int i = 1;
				while(itemIterator.hasNext()) {
					String key1 = itemIterator.next();
					if(i == index) {
						return key1;
					}
					i++;
				}
				return fieldName;
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads column index of the cursor row in the current dataset as text, numbers included;
	 * before the first next the cursor is -1, the row lookup throws and null is returned.
	 */
	public java.lang.String getValueByIndex(int index, int type) {
		try {
			if(httpResult.size() > 0) {
				String result = null;
				JSONArray value = httpResult.getJSONArray(tableKey);
				JSONObject item = value.getJSONObject(indexNum);
				Iterator<String> itemIterator = item.keySet().iterator();
				int i = 1;
				while(itemIterator.hasNext()) {
					String key1 = itemIterator.next();
					String value1 = item.getString(key1);
					if(i == index) {
						return value1;
					}
					i++;
				}
				return result;
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Scans datasets in key order at the cursor row; the first one, tableKey, answers when its row
	 * has that column, otherwise the scan goes on to the next dataset. Returns true for a JSON
	 * null and also when no column matches or any lookup fails.
	 */
	public boolean getIsNullByIndex(int index, int type) {
		try {
			String result = null;
			Iterator<String> iterator = httpResult.keySet().iterator();
			while(iterator.hasNext()) {
				String key = iterator.next();
				JSONArray value = httpResult.getJSONArray(key);
				JSONObject item = value.getJSONObject(indexNum);
				Iterator<String> itemIterator = item.keySet().iterator();
				int i = 1;
				while(itemIterator.hasNext()) {
					String key1 = itemIterator.next();
					String value1 = item.getString(key1);
					if(i == index) {
						return value1== null ? true:false;
					}
					i++;
				}
			}
			return true;
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Same scan as getIsNullByIndex, parsing the match as int: "42" gives 42, while "4.2", an
	 * overflowing value, a null or no match all give 0, the last because parsing the null result
	 * throws.
	 */
	public int getIntValueByIndex(int index) {
		try {
			String result = null;
			Iterator<String> iterator = httpResult.keySet().iterator();
			while(iterator.hasNext()) {
				String key = iterator.next();
				JSONArray value = httpResult.getJSONArray(key);
				JSONObject item = value.getJSONObject(indexNum);
				Iterator<String> itemIterator = item.keySet().iterator();
				int i = 1;
				while(itemIterator.hasNext()) {
					String key1 = itemIterator.next();
					String value1 = item.getString(key1);
					if(i == index) {
						return Integer.parseInt(value1);
					}
					i++;
				}
			}
			return Integer.parseInt(result);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Long version of getIntValueByIndex with the same 0 fallback; "3000000000" parses here though
	 * it gives 0 as an int.
	 */
	public long getLongValueByIndex(int index) {
		try {
			String result = null;
			Iterator<String> iterator = httpResult.keySet().iterator();
			while(iterator.hasNext()) {
				String key = iterator.next();
				JSONArray value = httpResult.getJSONArray(key);
				JSONObject item = value.getJSONObject(indexNum);
				Iterator<String> itemIterator = item.keySet().iterator();
				int i = 1;
				while(itemIterator.hasNext()) {
					String key1 = itemIterator.next();
					String value1 = item.getString(key1);
					if(i == index) {
						return Long.parseLong(value1);
					}
					i++;
				}
			}
			return Long.parseLong(result);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Double.parseDouble accepts forms like "1e3", giving 1000.0; any failure, including no
	 * matching column, gives 0.
	 */
	public double getDoubleValueByIndex(int index) {
		try {
			String result = null;
			Iterator<String> iterator = httpResult.keySet().iterator();
			while(iterator.hasNext()) {
				String key = iterator.next();
				JSONArray value = httpResult.getJSONArray(key);
				JSONObject item = value.getJSONObject(indexNum);
				Iterator<String> itemIterator = item.keySet().iterator();
				int i = 1;
				while(itemIterator.hasNext()) {
					String key1 = itemIterator.next();
					String value1 = item.getString(key1);
					if(i == index) {
						return Double.parseDouble(value1);
					}
					i++;
				}
			}
			return Double.parseDouble(result);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Same scan returning the raw text; null when no column matches, the value is JSON null or a
	 * lookup fails.
	 */
	public java.lang.String getStringValueByIndex(int index) {
		try {
			String result = null;
			Iterator<String> iterator = httpResult.keySet().iterator();
			while(iterator.hasNext()) {
				String key = iterator.next();
				JSONArray value = httpResult.getJSONArray(key);
				JSONObject item = value.getJSONObject(indexNum);
				Iterator<String> itemIterator = item.keySet().iterator();
				int i = 1;
				while(itemIterator.hasNext()) {
					String key1 = itemIterator.next();
					String value1 = item.getString(key1);
					if(i == index) {
						return value1;
					}
					i++;
				}
			}
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Boolean.parseBoolean is true only for "true" in any letter case, so "1" or "yes" give false;
	 * with no match the null result also gives false without an exception.
	 */
	public boolean getBooleanValueByIndex(int index) {
		try {
			String result = null;
			Iterator<String> iterator = httpResult.keySet().iterator();
			while(iterator.hasNext()) {
				String key = iterator.next();
				JSONArray value = httpResult.getJSONArray(key);
				JSONObject item = value.getJSONObject(indexNum);
				Iterator<String> itemIterator = item.keySet().iterator();
				int i = 1;
				while(itemIterator.hasNext()) {
					String key1 = itemIterator.next();
					String value1 = item.getString(key1);
					if(i == index) {
						return Boolean.parseBoolean(value1);
					}
					i++;
				}
			}
			return Boolean.parseBoolean(result);
		} catch (Exception e) {
			return false;
		}
	}

	//Date类型，外部为long类型，表示Java的时间戳
	public long getDateValueByIndex(int index) {
		// The value must already be a numeric millisecond count; formatted date text fails to
		// parse and gives 0, as does a missing column.
		try {
			String result = null;
			Iterator<String> iterator = httpResult.keySet().iterator();
			while(iterator.hasNext()) {
				String key = iterator.next();
				JSONArray value = httpResult.getJSONArray(key);
				JSONObject item = value.getJSONObject(indexNum);
				Iterator<String> itemIterator = item.keySet().iterator();
				int i = 1;
				while(itemIterator.hasNext()) {
					String key1 = itemIterator.next();
					String value1 = item.getString(key1);
					if(i == index) {
						return Long.parseLong(value1);
					}
					i++;
				}
			}
			return Long.parseLong(result);
		}
		catch (Exception e) 
		{
			return 0;
		}
	}

	/**
	 * Parses like getDateValueByIndex, so it also expects a millisecond count and returns 0 on
	 * failure.
	 */
	public long getDateTimeValueByIndex(int index) {
		try {
			String result = null;
			Iterator<String> iterator = httpResult.keySet().iterator();
			while(iterator.hasNext()) {
				String key = iterator.next();
				JSONArray value = httpResult.getJSONArray(key);
				JSONObject item = value.getJSONObject(indexNum);
				Iterator<String> itemIterator = item.keySet().iterator();
				int i = 1;
				while(itemIterator.hasNext()) {
					String key1 = itemIterator.next();
					String value1 = item.getString(key1);
					if(i == index) {
						return Long.parseLong(value1);
					}
					i++;
				}
			}
			return Long.parseLong(result);
		} catch (Exception e) {
			return 0;
		}
	}

	public byte[] getBlobValueByIndex(int index) {
		return null;
	}

	/**
	 * True once a non-empty document is loaded; the cursor is not moved.
	 */
	public boolean open(java.lang.String sql, int fetchSize) {
		if(httpResult.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Leaves the cursor and the document in place; only disConnect rewinds.
	 */
	public boolean close() {
		return true;
	}

	/**
	 * Counts the keys of row 0 of the current dataset; unlike the other metadata getters it
	 * catches nothing, so an empty or missing dataset throws to the caller.
	 */
	public int getFieldCount() {
		if(httpResult.size() > 0) {
			int i = 0;
			JSONArray value = httpResult.getJSONArray(tableKey);
			JSONObject item = value.getJSONObject(0);
			i = item.keySet().size();
			return i;
		}
		return 0;
	}

	/**
	 * Looks up the config stored by setConnFileName or setConnObject and returns its "url"; an
	 * unknown name gives null.
	 */
	public String getConnURL(String connName) {
		try {
			JSONObject object = connObject.getJSONObject(connName);
			if(connObject == null || object == null)
				return null;
			return object.getString("url");
		}catch(Exception e) {
			return null;
		}
	}

	/**
	 * Rewinds the cursor so the next call to next starts again at row 0; the loaded document
	 * stays, so the rows can be read again without reconnecting.
	 */
	public boolean disConnect() {
		indexNum = -1;
		return true;
	}
	
	public static void main(String[] args) {
	}

}
