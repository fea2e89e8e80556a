/*
 * Turns a directory of JSON ".cel" template definitions into Chinese rule text that maps a
 * question to a template id and its parameter values. parseParams and parseParamsByFile read each
 * kept file's "Params" array into a JSONObject keyed by the file name without its extension. The
 * generate methods then look each key up in the supplied Template map and join generateIdRules
 * with generateParamRules. generateRules returns one bracketed text, generateRulesJson returns a
 * JSON object, and generateRuleFile writes one ".txt" file per template. Every key found on disk
 * must be present in the map, since getId() is called on the lookup result.
 */
package com.solronor.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solronor.entity.Template;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.commons.io.FileUtils;

public class RuleGenerator {

    /**
     * Returns an empty object when the path is missing or is not a directory. Files whose names
     * start with "view_" or don't end in ".cel" are skipped. If any read or parse throws, the loop
     * stops and the entries collected so far are returned.
     */
    public static JSONObject parseParams(String celPath){

        JSONObject res = new JSONObject();

        try{

            File dir = new File(celPath);

            if(dir.exists() && dir.isDirectory()){

                File[] cels = dir.listFiles();

                for(int i = 0; i < cels.length; i++){
                    File cel = cels[i];
                    String fileName = cel.getName();
                    if(fileName.startsWith("view_")){
                        continue;
                    }
                    if(!fileName.endsWith(".cel")){
                        continue;
                    }
                    // Strips the four-character ".cel" suffix, so "order.cel" becomes the key
                    // "order".
                    String prefix = fileName.substring(0, fileName.length() - 4);

                    String celContent = FileUtils.readFileToString(cel, "UTF-8");
                    JSONObject celObj = JSONObject.parseObject(celContent);
                    // A file without "Params" still gets a key, with an empty array as its value.
                    JSONArray paramArray = celObj.getJSONArray("Params");
                    JSONArray paramArr = new JSONArray();
                    if(paramArray != null){
                        for(int j = 0; j < paramArray.size(); j++){
                            JSONObject paramObj = paramArray.getJSONObject(j);
                            paramArr.add(paramObj);
                        }
                    }

                    res.put(prefix, paramArr);
                }

            }

        }
        catch (Exception e){}

        return res;

    }

    /**
     * Works like parseParams, but keeps only the file whose stripped name equals templateName, so
     * the result has at most one key.
     */
    public static JSONObject parseParamsByFile(String celPath, String templateName){

        JSONObject res = new JSONObject();

        try{

            File dir = new File(celPath);

            if(dir.exists() && dir.isDirectory()){

                File[] cels = dir.listFiles();

                for(int i = 0; i < cels.length; i++){
                    File cel = cels[i];
                    String fileName = cel.getName();
                    // The prefix is taken before the suffix checks, so a file name shorter than
                    // four characters throws here and ends the scan with the partial result.
                    String prefix = fileName.substring(0, fileName.length() - 4);
                    if(fileName.startsWith("view_")){
                        continue;
                    }
                    if(!fileName.endsWith(".cel")){
                        continue;
                    }
                    if(!templateName.equals(prefix)){
                        continue;
                    }

                    String celContent = FileUtils.readFileToString(cel, "UTF-8");
                    JSONObject celObj = JSONObject.parseObject(celContent);
                    JSONArray paramArray = celObj.getJSONArray("Params");
                    JSONArray paramArr = new JSONArray();
                    if(paramArray != null){
                        for(int j = 0; j < paramArray.size(); j++){
                            JSONObject paramObj = paramArray.getJSONObject(j);
                            paramArr.add(paramObj);
                        }
                    }

                    res.put(prefix, paramArr);
                }

            }

        }
        catch (Exception e){}

        return res;

    }

    /**
     * Builds text shaped like "[{A的ID是1,<param rules>},{B的ID是2,<param rules>}]", in the order of
     * the parsed object's key set.
     */
    public static String generateRules(String celPath, Map<String, Template> templateMap){
        JSONObject paramObj = parseParams(celPath);
        String ruleText = "[";
        int index = 0;
        for(String templateName : paramObj.keySet()){
            JSONArray paramArray = paramObj.getJSONArray(templateName);

            Template template = templateMap.get(templateName);
            String templateRules = "{";
            String idRule = generateIdRules(templateName, template.getId());
            templateRules += idRule + ",";
            String paramRule = generateParamRules(paramArray, templateName, String.valueOf(template.getId()));
            templateRules += paramRule;
            templateRules += "}";
            // index tells the last entry apart from the others: with two templates, the entry at
            // index 0 gets a trailing comma and the entry at index 1 does not.
            if(index != paramObj.size() - 1){
                templateRules += ",";
            }
            ruleText += templateRules;
            index++;
        }
        ruleText += "]";
        return ruleText;
    }

    /**
     * Returns a JSON string with three keys: template name to id, template name to its
     * generateParamRules text, and a fixed parsing instruction.
     */
    public static String generateRulesJson(String celPath, Map<String, Template> templateMap){

        JSONObject paramObj = parseParams(celPath);
        JSONObject ruleObj = new JSONObject();

        JSONObject templateObj = new JSONObject();

        for(String templateName : paramObj.keySet()){
            Template template = templateMap.get(templateName);
            templateObj.put(templateName, template.getId());
        }

        ruleObj.put("模板信息", templateObj);

        JSONObject paramRuleObj = new JSONObject();

        int index = 0;
        for(String templateName : paramObj.keySet()){
            JSONArray paramArray = paramObj.getJSONArray(templateName);
            Template template = templateMap.get(templateName);
            String paramRule = generateParamRules(paramArray, templateName, String.valueOf(template.getId()));
            paramRuleObj.put(templateName, paramRule);
        }

        ruleObj.put("模板参数信息", paramRuleObj);

        // The instruction says to first pick the template from the template info, to return a JSON
        // array of candidate name and id pairs when several could match, and to parse the
        // parameters by the parameter rules only once one template is settled.
        ruleObj.put("解析规则", "当接受到问题时，先根据模板信息解析应该返回的是哪个模板，当解析出来的信息可能对应多个模板时，应该返回一个JSON数组，里面包含可能的模板名称和模板ID的键值对信息。当能确定是哪个模板时，再根据模板参数规则来解析模板的参数信息");

        return ruleObj.toString();
    }

    /**
     * Writes "<dirPath>/<templateName>.txt" holding the id rule and the parameter rules joined by
     * a comma, without the braces that generateRules adds. A file that does not exist yet is
     * always written.
     */
    public static void generateRuleFile(String celPath, Map<String, Template> templateMap, String dirPath){
        JSONObject paramObj = parseParams(celPath);

        int index = 0;
        for(String templateName : paramObj.keySet()){
            JSONArray paramArray = paramObj.getJSONArray(templateName);

            Template template = templateMap.get(templateName);
            String templateRules = "";
            System.out.println(templateName);
            System.out.println(template.getId());
            String idRule = generateIdRules(templateName, template.getId());
            templateRules += idRule + ",";
            String paramRule = generateParamRules(paramArray, templateName, String.valueOf(template.getId()));
            templateRules += paramRule;
            File ruleFile = new File(dirPath + File.separator + templateName + ".txt");

            try{
                if(!ruleFile.exists()){
                    ruleFile.createNewFile();
                    FileUtils.writeStringToFile(ruleFile, templateRules, "UTF-8");
                }else{
                    // An existing file is rewritten only when the template's createTime, parsed as
                    // "yyyy-MM-dd HH:mm:ss" in the default time zone, is later than the file's
                    // last-modified time. Both values are epoch milliseconds, so a file written at
                    // 10:00 is kept when createTime is 09:30.
                    long ruleFileTime = ruleFile.lastModified();
                    String saveTime = template.getCreateTime();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    long saveTimestamp = sdf.parse(saveTime).getTime();
                    if(saveTimestamp > ruleFileTime){
                        FileUtils.writeStringToFile(ruleFile, templateRules, "UTF-8", false);
                    }
                }
            }
            catch (Exception e){
                // A bad date string or an I/O error affects only this template; the loop goes on
                // to the next one.
                e.printStackTrace();
            }

        }
    }

    /**
     * For example, ("A", 7) gives "A的ID是7".
     */
    public static String generateIdRules(String name, int id){
        return name + "的ID是" + id;
    }

    /**
     * Builds the description in three parts: the parameter count and names, a label sentence and a
     * type sentence for each parameter, and a closing rule asking for the template id and
     * parameter assignments as a JSON-formatted string. Each parameter is read for "Name",
     * "LabelName" and "ControlType".
     */
    public static String generateParamRules(JSONArray paramArray, String templateName, String templateId){

        StringBuffer ruleBuffer = new StringBuffer();

        String paramDesc = "";

        JSONArray paramNameArray = new JSONArray();

        for(int i = 0; i < paramArray.size(); i++){
            JSONObject paramObj = paramArray.getJSONObject(i);
            String paramName = paramObj.getString("Name");
            paramNameArray.add(paramName);
        }

        // Zero parameters add no count sentence, and one or two parameters use fixed wording.
        // Three or more join every name with "和", so names a, b, c give "T有3个参数a和b和c".
        if(paramArray.size() != 0){
            if(paramArray.size() == 1){
                paramDesc += templateName + "有1个参数" + paramNameArray.getString(0) + "," ;
            }
            else if (paramArray.size() == 2){
                paramDesc += templateName + "有2个参数" + paramNameArray.getString(0) + "和" + paramNameArray.getString(1) + "," ;
            }
            else{
                paramDesc += templateName + "有" + paramArray.size() + "个参数";
                for(int i = 0; i < paramArray.size(); i++){
                    String paramName = paramNameArray.getString(i);
                    if(i == 0){
                        paramDesc += paramName;
                    }else{
                        if(i == paramArray.size() - 1){
                            paramDesc += "和" + paramName + ",";
                        }else{
                            paramDesc +=  "和" + paramName;
                        }
                    }
                }
                paramDesc += ",";
            }
        }

        // Both maps are keyed by parameter name, so a duplicated name keeps only its last label.
        // Later loops read the maps in HashMap order, not in the order of Params.
        Map<String, String> letterMap = new HashMap<>();

        Map<String, String> labelMap = new HashMap<>();

        for(int i = 0; i < paramArray.size(); i++){
            JSONObject paramObj = paramArray.getJSONObject(i);
            String paramName = paramObj.getString("Name");
            String labelName = paramObj.getString("LabelName");
            paramDesc += templateName + "的" + paramName + "参数对应的是" + labelName + ",";
            String letter = randomLetters();
            letter = "XX";
            letterMap.put(paramName, letter);
            labelMap.put(paramName, labelName);

            String controlType = paramObj.getString("ControlType");

            //control types 6, 12 and 13 get no type description
            if(controlType.equals("6") || controlType.equals("12") || controlType.equals("13")){
                // Control types 6, 12 and 13 still add their label sentence and map entries, so
                // they still appear in the closing assignment list.
                continue;
            }

            //parse the param Type
            String controlName = ParamControlType.getByType(controlType);
            // The type name comes from ParamControlType for the raw ControlType value.
            paramDesc += templateName + "的" + paramName + "是" + controlName + "类型,";
            // With placeholder XX, label 日期, template T and parameter p, this adds
            // "查看XX日期的T,意味着T的p=XX,".
            paramDesc += "查看" + letter + labelName + "的" + templateName + ",意味着" + templateName + "的" + paramName + "=" + letter + ",";
        }

        // The closing rule is "查看", then placeholder and label for each parameter, then the
        // template name, then "返回id=" and the id, then the assignments. With no parameters it is
        // "查看T,返回id=5的JSON格式的字符串".
        String rule = "查看" ;
        String prefix = "";

        for(String paramName : letterMap.keySet()){
            String labelName = labelMap.get(paramName);
            String letter = letterMap.get(paramName);
            prefix += letter + labelName;
        }

        rule = rule + prefix;

        if(paramArray.size() == 0){
            rule = rule + templateName + ",";
        }
        else {
            rule = rule + "的" + templateName + ",";
        }

        if(paramArray.size() == 0){
            rule = rule + "返回id=" + templateId;
        }
        else {
            rule = rule + "返回id=" + templateId + ",";
        }
        int index = 0;

        String paramAssignments = "";
        for(String paramName : letterMap.keySet()){
            String labelName = labelMap.get(paramName);
            String letter = letterMap.get(paramName);

            // The last key gets no trailing comma, so parameters p and q give "p=XX,q=XX" in
            // whatever order the map yields.
            if(index == labelMap.size() - 1){
                paramAssignments += paramName + "=" + letter;
            }else{
                paramAssignments += paramName + "=" + letter + ",";
            }
            index++;

        }

        rule = rule + paramAssignments + "的JSON格式的字符串";

        return paramDesc + rule;

    }

    /**
     * Returns three characters, each drawn uniformly from 'A' to 'Z', using a new Random on every
     * call.
     */
    public static String randomLetters() {
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            char c = (char) (random.nextInt(26) + 'A');
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * True only for exactly three ASCII uppercase letters; null returns false.
     */
    public static boolean isThreeUpperCaseLetters(String str) {
        // 判断字符串是否符合三大写字母的正则表达式
        if( str == null || !str.matches("^[A-Z]{3}$")){
            return false;
        }
        return true;
    }

    /**
     * Prints a fixed Windows-style path URL-encoded as UTF-8, so ':' and each separator appear
     * percent-escaped.
     */
    public static void main(String[] args) throws Exception{
        String url = "D:" + File.separator + "SolroNor8" + File.separator + "SolroNor8.1" + File.separator + "webapps" + File.separator + "EFRS" + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "rule" + File.separator + "50e636b4-5a98-46aa-9fb2-abff875d84eb.rule";
        System.out.println(URLEncoder.encode(url, "UTF-8"));
    }


}
