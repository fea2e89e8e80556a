/*
 * Reads a JSON file whose first top-level key holds an array of row objects, and serves it through
 * a cursor-style reader. connect parses the file into httpResult and records that first key as
 * tableKey. next moves indexNum through the rows, and the ByIndex getters read the field at a
 * 1-based position in the current row. Field names, count and types come from the first row's key
 * order. A separate map, connObject, holds connection entries keyed by their "name", and
 * getConnURL reads an entry's "url"; disConnect puts the cursor back before the first row.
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

public class Xml {
    /**
     * Connection entries keyed by each entry's "name" value; filled by setConnFileName or
     * setConnObject and read by getConnURL.
     */
    public JSONObject connObject=new JSONObject();

    public boolean setConnFileName(String fileName) {
        try {

            // The argument is a file path; its lines are joined with no separator, so a JSON array
            // spread over many lines parses as one text.
            File jsonFile = new File(fileName);
            FileInputStream fis = new FileInputStream(jsonFile);
            InputStreamReader inputStreamReader = new InputStreamReader(fis, "UTF-8");
            BufferedReader in = new BufferedReader(inputStreamReader);
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            in.close();
            String jsonText = sb.toString();
            // Parsing runs before any entry is stored, so a file that fails to parse adds nothing
            // and returns false.
            JSONArray jsonArray = JSONArray.parseArray(jsonText);
            for(int i=0;i<jsonArray.size();i++){
                JSONObject object=jsonArray.getJSONObject(i);
                String name=object.getString("name");
                // A later entry with the same name replaces the earlier one. If an element is not
                // an object, the loop stops, entries already stored stay, and the method returns
                // false.
                connObject.put(name,object);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Same keying as setConnFileName, but without the try, so a bad element throws to the caller
     * after the earlier entries have been stored.
     */
    public void setConnObject(JSONArray jsonArray){
        for(int i=0;i<jsonArray.size();i++){
            JSONObject object=jsonArray.getJSONObject(i);
            String name=object.getString("name");
            connObject.put(name,object);
        }
    }

    /**
     * Row cursor into the tableKey array. -1 means before the first row, so the first next() moves
     * it to row 0. Value getters read the row at this position.
     */
    public int indexNum=-1;
    /**
     * Name of the first top-level key in the loaded JSON; it selects the row array used by the
     * paging, field-name, field-type and field-count methods.
     */
    public String tableKey;
    /**
     * The whole parsed document from the last successful connect. An empty object makes open, next
     * and the field methods report nothing.
     */
    public JSONObject httpResult=new JSONObject();
    /**
     * connName is not used; url is read as a local file path in UTF-8, and indexNum is left
     * unchanged.
     */
    public boolean connect(String connName, String url) {

        InputStream is = null;
        BufferedReader br = null;
        String result = null;
        try {
            File file = new File(url);
            InputStream inputStream = new FileInputStream(file);
            StringBuilder sb = new StringBuilder();
            br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();


            // Feature.OrderedField keeps keys in file order. Both the choice of tableKey and every
            // 1-based field position depend on that order. For example, with {"id":..,"name":..},
            // position 1 is "id".
            httpResult=JSONObject.parseObject(result, Feature.OrderedField);
            // the first key of the JSON object names the table
            Set<String> keySets = httpResult.keySet();
            Iterator<String> keys = keySets.iterator();
            // An empty top-level object makes next() throw here. That error, like a JSON parse
            // error, is not caught by the catch clauses below and reaches the caller. httpResult
            // has already been replaced by then.
            tableKey=keys.next();

            inputStream.close();

            return true;

        } catch (MalformedURLException e) {
            try {
                e.printStackTrace();
                // On an I/O failure, the exception message is written to a new file named after
                // the current millisecond time in the root of drive D. Any failure of that write
                // is ignored, and the method returns false.
                File file = new File("D:" + File.separator + System.currentTimeMillis() + ".txt");
                file.createNewFile();
                FileWriter fileWriter = new FileWriter(file);
                fileWriter.write(e.getMessage());
                fileWriter.close();
            } catch (Exception e1) {

            }
            return false;
        } catch (IOException e) {
            try {
                e.printStackTrace();
                File file = new File("D:" + File.separator + System.currentTimeMillis() + ".txt");
                file.createNewFile();
                FileWriter fileWriter = new FileWriter(file);
                fileWriter.write(e.getMessage());
                fileWriter.close();
            } catch (Exception e1) {

            }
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
        }
    }

    /**
     * Accepts any arguments and reports success without reading anything; httpResult and the
     * cursor stay as they were.
     */
    public boolean connect(String url, String tableName, String password){
        return true;
    }
    /**
     * Returns {"total":1,"page":[...]} as a string, where page lists every top-level key of the
     * file at url. total is 1 whatever the number of keys. type, username and password are not
     * used, and any failure returns null.
     */
    public static String getTableName(String type,String url, String username,String password){
        JSONArray tables = new JSONArray();
        InputStream is = null;
        BufferedReader br = null;
        String result = null;
        String str= "";
        String sheetName = null;
        JSONObject res=new JSONObject();
        try {
            File file = new File(url);
            InputStream inputStream = new FileInputStream(file);
            StringBuilder sb = new StringBuilder();
            br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line );
            }
            result = sb.toString();


            // Parsed without Feature.OrderedField, unlike connect, so the listed order of names
            // may differ from the file's order.
            JSONObject curObj=JSONObject.parseObject(result);
            Set<String> keySets = curObj.keySet();
            Iterator<String> keys = keySets.iterator();
            while (keys.hasNext()) {
                tables.add(keys.next());
            }

           res.put("total",1);
           res.put("page",tables);
            inputStream.close();
        } catch (Exception e) {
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

        return res.toString();
    }

    /**
     * connName and sql are not used. The method copies the first min(count, rows) rows of the
     * tableKey array into HashMaps, which do not keep key order. total is the full array size.
     * With 5 rows and count 3, the list has 3 maps and total is 5; count 0 or less gives an empty
     * list.
     */
    public JSONObject getResultsByPage(String connName, String sql, int count){
        List<Map<String, Object>> list = new ArrayList<>();
        JSONObject res=new JSONObject();
        JSONArray value=httpResult.getJSONArray(tableKey);
        for (int i = 0; i <count ; i++) {
            Map<String, Object> map = new HashMap<>();
            // Rows past the end of the array are skipped rather than added as empty maps, so the
            // list never has more entries than rows.
            if (i<value.size()){
                JSONObject item=value.getJSONObject(i);
                // A null array element still adds an empty map, so list positions stay aligned
                // with row positions.
                if (item != null) {
                    Set<String> keySets = item.keySet();
                    Iterator<String> keys = keySets.iterator();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        map.put(key, item.get(key));
                    }
                }
                list.add(map);
            }
        }
        res.put("total",value.size());
        res.put("list",list);
        return res;
    }


    /**
     * Turns the path into a file: URL and opens it, so true means the file could be opened for
     * reading. The stream is closed in finally; type, username and password play no part.
     */
    public static boolean testConnection(String type,String url, String username, String password){
        InputStream is = null;
        BufferedReader br = null;
        try {
            is = new File(url).toURI().toURL().openStream();
            return true;

        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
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
        }

    }

    /**
     * sql is not used. Names come from row 0 of the tableKey array in key order and are returned
     * as a JSON array string. Nothing loaded gives "[]", while an empty or missing array throws
     * inside the try and gives null.
     */
    public String getFieldNames(String sql){
        JSONArray names = new JSONArray();
        try {
            if(httpResult.size() > 0) {

                JSONArray value = httpResult.getJSONArray(tableKey);

                JSONObject item = value.getJSONObject(0);
                Set<String> fieldNames = item.keySet();
                Iterator<String> fieldIterator = fieldNames.iterator();
                while (fieldIterator.hasNext()) {
                    String fieldKey = fieldIterator.next();
                    names.add(fieldKey);
                }
            }
        }catch(Exception e){
            return null;
        }
        return names.toString();
    }

    /**
     * Advances the cursor only while another row exists. With 3 rows, indexNum goes -1→0→1→2 with
     * true each time, then 2 >= 2 returns false. An empty array gives -1 >= -1, which is false at
     * once.
     */
    public boolean next(){
        try {
            if (httpResult.size() > 0) {
                JSONArray value=httpResult.getJSONArray(tableKey);
                if (indexNum >= value.size() - 1) {
                    return false;
                } else {
                    indexNum++;
                    return true;
                }
            } else {
                return false;
            }
        }catch(Exception e){
            return false;
        }
    }

    /**
     * Sniffs the type of the field at a 1-based position from row 0, not from the current row. The
     * value is tried as int first, then as double.
     */
    public int getFieldTypeByIndex(int index){
        try {
            if(httpResult.size()>0){
                int type = 0;
                JSONArray value=httpResult.getJSONArray(tableKey);

                JSONObject item=value.getJSONObject(0);

                int i = 1;
                // 1 is the fallback code when the position matches no field, or when the value
                // parses as neither number.
                type = 1;
                Set<String> fieldNames = item.keySet();
                Iterator<String> fieldIterator = fieldNames.iterator();
                while (fieldIterator.hasNext()) {
                    String fieldKey = fieldIterator.next();
                    String fieldValue=item.getString(fieldKey);
                    if(i == index){
                        try {
                            // Example first row {"id":"7","price":"1.5","tag":"x"}: index 1 gives
                            // "7", which parses as int, so 2. Index 2 gives "1.5", which fails as
                            // int but parses as double, so 3. Index 3 gives 1.
                            Integer.parseInt(fieldValue);
                            type = 2;
                            break;
                        } catch (Exception e) {
                            try {
                                Double.parseDouble(fieldValue);
                                type = 3;
                                break;
                            } catch (Exception e1) {
                                break;
                            }
                        }
                    }
                    i++;
                }
                return type;
            }else{
                // Returns 0 when nothing is loaded or the array cannot be read, as opposed to 1
                // for a field that was found but is not numeric.
                return 0;
            }
        }catch(Exception e){
            return 0;
        }
    }

    /**
     * Walks row 0's keys with a 1-based counter. An index of 0, a negative index or one past the
     * field count matches nothing and returns null.
     */
    public String getFieldNameByIndex(int index){
        try {
            if(httpResult.size()>0){
                String fieldName = null;
                JSONArray value=httpResult.getJSONArray(tableKey);
                JSONObject item=value.getJSONObject(0);

                int i=1;
                Set<String> fieldNames = item.keySet();
                Iterator<String> fieldIterator = fieldNames.iterator();
                while (fieldIterator.hasNext()) {
                    String fieldKey = fieldIterator.next();
                    if(i == index){
                        fieldName = fieldKey;
                        break;
                    }
                    i++;
                }
                return fieldName;
            }else{
                return null;
            }
        }catch(Exception e){
            return null;
        }
    }

    /**
     * type is not used. Reads row indexNum of the tableKey array, so it needs a prior true next().
     * With indexNum at -1, getJSONObject(-1) throws and the method returns null.
     */
    public String getValueByIndex(int index, int type){
        try {
            if(httpResult.size()>0){
                String result = null;

                JSONArray value=httpResult.getJSONArray(tableKey);
                JSONObject item=value.getJSONObject(indexNum);

                int i=1;
                Set<String> fieldNames = item.keySet();
                Iterator<String> fieldIterator = fieldNames.iterator();
                while (fieldIterator.hasNext()) {
                    String fieldKey = fieldIterator.next();
                    // getString gives non-string JSON values in text form, so a number 12 comes
                    // back as "12".
                    String fieldValue=item.getString(fieldKey);
                    if(i == index){
                        result = fieldValue;
                        break;
                    }
                    i++;
                }
                return result;
            }else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * type is not used. Unlike getValueByIndex, this and the typed getters below walk every
     * top-level key. The counter i restarts at 1 for each key, so a position past the first
     * table's fields can match in the next key's array at the same row.
     */
    public boolean getIsNullByIndex(int index, int type) {
        try {
            String result = null;

            Set<String> keySets = httpResult.keySet();
            Iterator<String> keys = keySets.iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray value=httpResult.getJSONArray(key);
                JSONObject item=value.getJSONObject(indexNum);

                int i=1;
                Set<String> fieldNames = item.keySet();
                Iterator<String> fieldIterator = fieldNames.iterator();
                while (fieldIterator.hasNext()) {
                    String fieldKey = fieldIterator.next();
                    String fieldValue=item.getString(fieldKey);
                    if(i==index){
                        // true for a JSON null or a missing value. A position with no match, or
                        // any exception such as an unread cursor, also yields true.
                        return fieldValue == null;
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
     * Parses the matched field as int. "12" gives 12; "1.5", a missing field or no match gives 0.
     * When no field matches, parseInt(null) on the fallback line throws and the catch turns it
     * into 0.
     */
    public int getIntValueByIndex(int index) {
        try {
            String result = null;
            Set<String> keySets = httpResult.keySet();
            Iterator<String> keys = keySets.iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray value=httpResult.getJSONArray(key);
                JSONObject item=value.getJSONObject(indexNum);


                int i=1;
                Set<String> fieldNames = item.keySet();
                Iterator<String> fieldIterator = fieldNames.iterator();

                while (fieldIterator.hasNext()) {
                    String fieldKey = fieldIterator.next();
                    String fieldValue=item.getString(fieldKey);
                    if(i==index){
                        return Integer.parseInt(fieldValue);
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
     * Same walk as getIntValueByIndex, parsed as long. Non-integer text or no match gives 0.
     */
    public long getLongValueByIndex(int index) {
        try {
            String result = null;
            Set<String> keySets = httpResult.keySet();
            Iterator<String> keys = keySets.iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray value=httpResult.getJSONArray(key);
                JSONObject item=value.getJSONObject(indexNum);


                int i=1;
                Set<String> fieldNames = item.keySet();
                Iterator<String> fieldIterator = fieldNames.iterator();

                while (fieldIterator.hasNext()) {
                    String fieldKey = fieldIterator.next();
                    String fieldValue=item.getString(fieldKey);
                    if(i==index){
                        return Long.parseLong(fieldValue);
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
     * Parsed with Double.parseDouble, so "1.5" gives 1.5 and "12" gives 12.0. A missing value or
     * failed parse gives 0.0.
     */
    public double getDoubleValueByIndex(int index){
        try {
            String result = null;
            Set<String> keySets = httpResult.keySet();
            Iterator<String> keys = keySets.iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray value=httpResult.getJSONArray(key);
                JSONObject item=value.getJSONObject(indexNum);


                int i=1;
                Set<String> fieldNames = item.keySet();
                Iterator<String> fieldIterator = fieldNames.iterator();

                while (fieldIterator.hasNext()) {
                    String fieldKey = fieldIterator.next();
                    String fieldValue=item.getString(fieldKey);
                    if(i==index){
                        return Double.parseDouble(fieldValue);
                    }
                    i++;
                }
            }
            return Double.parseDouble(result);
        } catch (Exception e) {
            return 0.0;
        }
    }

    /**
     * Returns the field's text as found; a JSON null, no match or any exception gives null.
     */
    public String getStringValueByIndex(int index){
        try {
            String result = null;
            Set<String> keySets = httpResult.keySet();
            Iterator<String> keys = keySets.iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray value=httpResult.getJSONArray(key);
                JSONObject item=value.getJSONObject(indexNum);


                int i=1;
                Set<String> fieldNames = item.keySet();
                Iterator<String> fieldIterator = fieldNames.iterator();

                while (fieldIterator.hasNext()) {
                    String fieldKey = fieldIterator.next();
                    String fieldValue=item.getString(fieldKey);
                    if(i==index){
                        return fieldValue;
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
     * Boolean.parseBoolean is true only for "true" in any letter case. Any other text, null or no
     * match gives false.
     */
    public boolean getBooleanValueByIndex(int index){
        try {
            String result = null;
            Set<String> keySets = httpResult.keySet();
            Iterator<String> keys = keySets.iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray value=httpResult.getJSONArray(key);
                JSONObject item=value.getJSONObject(indexNum);


                int i=1;
                Set<String> fieldNames = item.keySet();
                Iterator<String> fieldIterator = fieldNames.iterator();

                while (fieldIterator.hasNext()) {
                    String fieldKey = fieldIterator.next();
                    String fieldValue=item.getString(fieldKey);
                    if(i==index){
                        return Boolean.parseBoolean(fieldValue);
                    }
                    i++;
                }
            }
            return Boolean.parseBoolean(result);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The date is read as a plain long number, so a value such as "42" gives 42. Formatted date
     * text fails to parse and yields 0.
     */
    public long getDateValueByIndex(int index){
        try {
            String result = null;
            Set<String> keySets = httpResult.keySet();
            Iterator<String> keys = keySets.iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray value=httpResult.getJSONArray(key);
                JSONObject item=value.getJSONObject(indexNum);


                int i=1;
                Set<String> fieldNames = item.keySet();
                Iterator<String> fieldIterator = fieldNames.iterator();

                while (fieldIterator.hasNext()) {
                    String fieldKey = fieldIterator.next();
                    String fieldValue=item.getString(fieldKey);
                    if(i==index){
                        return Long.parseLong(fieldValue);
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
     * Same parsing as getDateValueByIndex: the field must hold an integer number, and otherwise
     * the result is 0.
     */
    public long getDateTimeValueByIndex(int index){
        try {
            String result = null;
            Set<String> keySets = httpResult.keySet();
            Iterator<String> keys = keySets.iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray value=httpResult.getJSONArray(key);
                JSONObject item=value.getJSONObject(indexNum);


                int i=1;
                Set<String> fieldNames = item.keySet();
                Iterator<String> fieldIterator = fieldNames.iterator();

                while (fieldIterator.hasNext()) {
                    String fieldKey = fieldIterator.next();
                    String fieldValue=item.getString(fieldKey);
                    if(i==index){
                        return Long.parseLong(fieldValue);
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
     * No binary data is read; every call returns null.
     */
    public byte[] getBlobValueByIndex(int index){
        return null;
    }

    /**
     * sql and fetchSize are not used. Success only means a non-empty document is already loaded by
     * connect, and the cursor is not moved.
     */
    public boolean open(String sql, int fetchSize){
        if(httpResult.size() > 0){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Frees nothing and leaves the data and cursor as they are.
     */
    public boolean close(){
        return true;
    }

    /**
     * Counts the keys in row 0 of the tableKey array. This code is not inside a try, so an empty
     * or missing array throws to the caller instead of returning 0.
     */
    public int getFieldCount(){
        if(httpResult.size() > 0){
            int i = 0;

            JSONArray value=httpResult.getJSONArray(tableKey);

            JSONObject item=value.getJSONObject(0);
            i=item.keySet().size();
            return i;
        }else{
            return 0;
        }
    }

    /**
     * Looks the name up in connObject and returns that entry's "url" value. An unknown name or any
     * exception gives null.
     */
    public String getConnURL(String connName) {
        try{
            JSONObject object=connObject.getJSONObject(connName);
            if (connObject == null || object == null) {
                return null;
            } else {
                return object.getString("url");
            }
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Only resets the cursor. httpResult and tableKey stay loaded, so the next call to next()
     * starts again from row 0.
     */
    public boolean disConnect(){
        indexNum = -1;
        return true;
    }

    public static void main(String[] args) {
    }
}
