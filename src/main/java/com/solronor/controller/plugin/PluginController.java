/*
 * Serves the page-side endpoints for chart plugins (控件) under /plugin. Plugin classes are stored
 * in the servlet context under their type name. Handlers look one up from the request's type
 * parameter and call its static methods through reflection to build default options, merged
 * options, preview images and display names, then return them as JSON. The servlet context also
 * caches the core configuration text under "platformOption", read once from platformOption.json in
 * the classes directory. The first request takes a branch that reads it, and later requests take
 * another. Custom ECharts plugins are plain ".plugin" text files in /plugin/Custom_Echarts/option,
 * which the later handlers list, read, save, delete, zip for export and import from zip, and their
 * names pass through isSafeName before being joined into a path.
 */
package com.solronor.controller.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solronor.config.ServerConfig;
import com.solronor.util.CacheManager;
import com.solronor.util.EFFileUtils;
import com.solronor.util.WebUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/plugin")
public class PluginController {

    /**
     * Supplies the server list; several handlers scan it for the entry whose id equals localId to
     * get an ip for the plugin configuration or theme URLs.
     */
    @Autowired
    private ServerConfig serverConfig;

    //服务器配置文件id
    @Value("${config.localId}")
    public int localId;

    /**
     * 插件名不能包含路径分隔符或上级目录
     * **/
    private static boolean isSafeName(String name){
        // A null name passes this check and is reported as acceptable; only non-null names are
        // inspected.
        if(name == null){
            return true;
        }
        // Rejects any name containing a forward slash, a backslash or "..", so "chart1" passes
        // while "a/b", "a\b" and "x..y" fail; this stops a name joined as parent + separator +
        // name + ".plugin" from adding a directory level.
        return !(name.contains("/") || name.contains("\\") || name.contains(".."));
    }

    /**
     * 获取控件默认option及名称
     * */
    @RequestMapping("/generateOption")
    @ResponseBody
    public Object generateHtmlAndProperty(HttpServletRequest request){
        // The response always has a state; on success it also carries the parsed default option
        // and the plugin's display name, and on failure a fixed message.
        JSONObject object = new JSONObject();
        String type = request.getParameter("type");
        String area = request.getParameter("area");
        try {
            //通过反射获取控件的默认Option及名称
            Class<?> pluginClass = (Class<?>) request.getSession().getServletContext().getAttribute(type);
            // The plugin Class comes from the servlet context attribute named by type; for an
            // unknown type it is null, getMethod throws, and the catch reports failed.
            Method method = null;
            Method getNameMethod = null;
            String option = null;
            String chineseName = null;
            // Only the "Map" type builds its default option from the area parameter through
            // generateDefaultOptionByArea; every other type uses the no-argument
            // generateDefaultOption.
            if("Map".equals(type)){
                method = pluginClass.getMethod("generateDefaultOptionByArea",String.class);
                getNameMethod = pluginClass.getMethod("getPluginName",null);
                // Both lookups are static methods, so invoke receives null as the target instance.
                option = (String) method.invoke(null,area);
                chineseName = (String) getNameMethod.invoke(null,null);
            }else{
                method = pluginClass.getMethod("generateDefaultOption",null);
                getNameMethod = pluginClass.getMethod("getPluginName",null);
                option = (String) method.invoke(null,null);
                chineseName = (String) getNameMethod.invoke(null,null);
            }
            object.put("state","success");
            // The option text is parsed so the client receives it nested as JSON rather than as an
            // escaped string.
            object.put("option",JSONObject.parse(option));
            object.put("chineseName",chineseName);

        }catch (Exception ex){
            // Any reflection, cast or parse failure is printed and turned into state "failed" with
            // a fixed message, so callers never see the exception text here.
            ex.printStackTrace();
            object.put("state","failed");
            object.put("message","获取控件出错");
        }
        return object;
    }

    /**
     * 获取模板
     * **/
    @RequestMapping("/toTemplate")
    public String toPluginTemplate(){
        // Without @ResponseBody this string is a view name resolved to the plugin template page,
        // not the response body.
        return "view/plugin/pluginTemplate";
    }


    /**
     * 获取当前控件的带真实数据的图片
     * @param  option 控件option
     * @param  realData 数据集
     * @param  width 图片宽度
     * @param  height 图片高度
     * @param  type 控件类型
     * @return {"state":"","imageCode":"","option":""}
     * **/
    @RequestMapping("/generatePluginMixedPng")
    @ResponseBody
    public Object generatePluginPng(HttpServletRequest request, HttpServletResponse response){
        // On success the response holds imageCode, the merged option as a JSON string, and state;
        // on an exception it holds state "error" and the exception message under code.
        JSONObject jsonObject = new JSONObject();
        // isDelete is read from the cache before the try and copied into the request option below,
        // so the plugin receives it among its option fields.
        String isDelete = CacheManager.getInstance().getCacheDataByKeyStr("isDelete");
        try {
            String option = request.getParameter("option");
            Base64.Decoder decoder = Base64.getDecoder();
            // option arrives as Base64 text of a URL-encoded JSON string and is decoded in that
            // order, for example "JTdCJTdE" becomes "%7B%7D" and then "{}"; invalid Base64 throws
            // and ends in the catch.
            byte[] decodedByte = decoder.decode(option);
            // The decoded bytes become text with the platform default charset, and only the
            // following URL decoding uses UTF-8.
            option  = new String(decodedByte);
            option = URLDecoder.decode(option,"UTF-8");
            JSONObject requestOption = JSON.parseObject(option);
            requestOption.put("isDelete", isDelete);
            //控件宽度
            String width = request.getParameter("width");
            //控件高度
            String height = request.getParameter("height");
            //控件选中数据
            String realData;
            // realData is optional; when absent the empty JSON object "{}" is used, otherwise it
            // goes through the same Base64-then-URL decoding as option.
            if(request.getParameter("realData")==null){
                realData = "{}";
            }else{
                realData = request.getParameter("realData");
                byte[] decodedBytes = decoder.decode(realData);
                realData = new String(decodedBytes);
                realData = URLDecoder.decode(realData,"UTF-8");
            }
            //控件类型
            String type = request.getParameter("type");
            // Resolves the classpath root directory as a file path and decodes %xx sequences, so a
            // folder name containing spaces or non-ASCII characters becomes a usable path.
            String classesPath = StringUtils.uriDecode(this.getClass().getClassLoader().getResource("").getPath(), StandardCharsets.UTF_8);
            String tempPath = classesPath + File.separator+ "temp";
            //图片存放路径
            File efrsPath = new File(classesPath).getParentFile().getParentFile();
            String pluginImagePath = efrsPath.getAbsolutePath() + File.separator + "pluginResource" + File.separator + "image";
            // realObj supplies the dataset fields that are copied into the merged option after the
            // plugin returns.
            JSONObject realObj = JSONObject.parseObject(realData);
            // The core configuration text is cached in the servlet context, so only a request that
            // finds no cached value reads platformOption.json. That branch passes the file text to
            // the plugin, while the cached branch passes a small generated JSON instead.
            if(request.getSession().getServletContext().getAttribute("platformOption")==null){
                //读取本地核心配置数据
                File jsonFile = new File(classesPath + File.separator + "platformOption.json");
                if(jsonFile.exists()){
                    FileInputStream fis = new FileInputStream(jsonFile);
                    InputStreamReader inputStreamReader = new InputStreamReader(fis, "UTF-8");
                    BufferedReader in = new BufferedReader(inputStreamReader);
                    StringBuffer sb = new StringBuffer();
                    String str;
                    // readLine strips line breaks, so the cached text is the file's lines joined
                    // with no separator between them.
                    while ((str = in.readLine()) != null) {
                        sb.append(str);
                    }
                    in.close();
                    String jsonText = sb.toString();
                    request.getSession().getServletContext().setAttribute("platformOption",jsonText);
                    //图片缓存路径为文件对象
                    File file = new File(tempPath);
                    // Creates the temp folder under the classes directory when missing; mkdir
                    // creates only that last level.
                    if(!file.exists()){
                        file.mkdir();
                    }
                    // Calls the static getPluginMixedImage(option, realData, width, height,
                    // imagePath, config). width and height must be integer strings, or parseInt
                    // throws and the catch reports error.
                    Class<?> pluginClass = (Class<?>)request.getSession().getServletContext().getAttribute(type);
                    Method method = pluginClass.getMethod("getPluginMixedImage",String.class,String.class,int.class,int.class,String.class,String.class);
                    Map<String, String> result = (Map<String, String>) method.invoke(null,requestOption.toString(),realData,Integer.parseInt(width),Integer.parseInt(height),pluginImagePath,jsonText);
                    // Only a result whose state is "success" fills the response; any other state
                    // leaves jsonObject empty, without even a state key.
                    if("success".equals(result.get("state"))){
                        jsonObject.put("imageCode",result.get("imageCode"));
                        String mixedOption = result.get("option");
                        JSONObject optionObject = JSONObject.parseObject(mixedOption);
                        // The dataset fields dataSource, dsName and dsName1 from realData are
                        // copied onto the merged option; getString yields null for a key realData
                        // lacks.
                        if(realObj!=null){
                            optionObject.put("dataSource",realObj.getString("dataSource"));
                            optionObject.put("dsName",realObj.getString("dsName"));
                            optionObject.put("dsName1",realObj.getString("dsName1"));
                        }
                        // The option is returned as a JSON string, not as a nested object,
                        // matching what the page expects in the documented return shape.
                        jsonObject.put("option",optionObject.toString());
                        jsonObject.put("state", "success");
                    }
                }else{
                    // Without the core file nothing is rendered, and the request reports failed
                    // with a message instead of calling the plugin.
                    jsonObject.put("message","内核文件不存在,生成插件出错");
                    jsonObject.put("state", "failed");
                }

            }else{
                String platformOption = (String) request.getSession().getServletContext().getAttribute("platformOption");
                File file = new File(tempPath);
                if(!file.exists()){
                    file.mkdir();
                }
                // Picks the ip of the server whose id equals localId. The loop does not stop at a
                // match, so with duplicate ids the last one wins, and with no match ip stays null.
                String ip = null;
                List<ServerConfig.Server> servers = serverConfig.getServers();
                for (int i = 0; i < servers.size(); i++) {
                    ServerConfig.Server server = servers.get(i);
                    if(server.getId() == localId) {
                        ip = server.getIp();
                    }
                }
                // On cached requests this JSON is the plugin's configuration argument, for example
                // {"websiteName":null,"jsResourcePath":"/plugin"} when no server matched.
                JSONObject options = new JSONObject();
                options.put("websiteName",ip);
                options.put("jsResourcePath","/plugin");
                Class<?> pluginClass = (Class<?>)request.getSession().getServletContext().getAttribute(type);
                Method method = pluginClass.getMethod("getPluginMixedImage",String.class,String.class,int.class,int.class,String.class,String.class);
                Map<String, String> result = (Map<String, String>) method.invoke(null,requestOption.toString(),realData,Integer.parseInt(width),Integer.parseInt(height),pluginImagePath,options.toString());
                if("success".equals(result.get("state"))){
                    jsonObject.put("imageCode",result.get("imageCode"));
                    String mixedOption = result.get("option");
                    JSONObject optionObject = JSONObject.parseObject(mixedOption);
                    if(realObj!=null){
                        optionObject.put("dataSource",realObj.getString("dataSource"));
                        optionObject.put("dsName",realObj.getString("dsName"));
                        optionObject.put("dsName1",realObj.getString("dsName1"));
                    }
                    jsonObject.put("option",optionObject.toString());
                    jsonObject.put("state", "success");
                }
            }
        }catch (Exception ex){
            // Every exception, including a null plugin class or a bad number, is printed and
            // reported as state "error" with its message under code.
            ex.printStackTrace();
            jsonObject.put("state", "error");
            jsonObject.put("code",ex.getMessage());
        }
        return jsonObject;
    }


    /**
     * 获取控件默认图片
     * **/
    @RequestMapping("/generateDefaultPluginPng")
    @ResponseBody
    public Object generateDefaultPluginPng(HttpServletRequest request,HttpServletResponse response){
        // Like generatePluginPng, but renders a plugin's default image and also returns its
        // display name as chineseName.
        JSONObject jsonObject = new JSONObject();
        try {
            //控件宽度
            String width = request.getParameter("width");
            //控件高度
            String height = request.getParameter("height");
            //控件类型
            String type = request.getParameter("type");
            // flag is forwarded to the plugin. In the first-load branch it also chooses the
            // folder: "default" writes to the web app's pluginResource/image, and anything else,
            // including null, writes to the temp folder.
            String flag = request.getParameter("flag");
            // pluginInfo carries the ECharts option for the custom ECharts type; on cached
            // requests it is replaced by a stored .plugin file when a named custom plugin is
            // requested.
            String echartsOption = request.getParameter("pluginInfo");
            String name = request.getParameter("name");
            // The class is looked up before branching; an unknown type leaves it null and the
            // first getMethod call throws into the catch.
            Class<?> pluginClass = (Class<?>) request.getSession().getServletContext().getAttribute(type);
            String classesPath = StringUtils.uriDecode(this.getClass().getClassLoader().getResource("").getPath(), StandardCharsets.UTF_8);
            // Same first-load caching as generatePluginPng: the core file is read once and stored
            // in the servlet context.
            if(request.getSession().getServletContext().getAttribute("platformOption")==null){
                //读取本地核心配置数据
                File jsonFile = new File(classesPath + File.separator + "platformOption.json");
                if(jsonFile.exists()){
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
                    request.getSession().getServletContext().setAttribute("platformOption",jsonText);
                    //图片缓存路径为文件对象
                    String tempPath = classesPath + File.separator+ "temp";
                    String path = null;
                    if(flag!=null&&flag.equals("default")){
                        HttpSession session = request.getSession();
                        ServletContext sc = session.getServletContext();
                        // getRealPath may return null when the web application is not served from
                        // an exploded directory; new File then throws and the request reports
                        // error.
                        path = sc.getRealPath("/pluginResource/image");
                    }else{
                        path = tempPath;
                    }
                    File file = new File(path);
                    if(!file.exists()){
                        file.mkdir();
                    }
                    Method method = null;
                    // CustomPlugin_Echarts exposes a six-argument getPluginDefaultImage that also
                    // takes the ECharts option; every other type is called through the
                    // five-argument form.
                    if("CustomPlugin_Echarts".equals(type)){
                        method = pluginClass.getMethod("getPluginDefaultImage",int.class,int.class,String.class,String.class,String.class,String.class);
                    }else{
                        method = pluginClass.getMethod("getPluginDefaultImage",int.class,int.class,String.class,String.class,String.class);
                    }

                    // getPluginName takes no arguments and is called statically after the image
                    // call, whatever its state.
                    Method getNameMethod = pluginClass.getMethod("getPluginName");
                    Map<String, String> result = null;
                    if("CustomPlugin_Echarts".equals(type)){
                        result = (Map<String, String>) method.invoke(null,Integer.parseInt(width),Integer.parseInt(height),path,flag,jsonText,echartsOption);
                    }else{
                        result = (Map<String, String>) method.invoke(null,Integer.parseInt(width),Integer.parseInt(height),path,flag,jsonText);
                    }
                    String chineseName = (String) getNameMethod.invoke(null,null);
                    // As in generatePluginPng, a non-success result leaves the response without a
                    // state key.
                    if("success".equals(result.get("state"))){
                        jsonObject.put("imageCode",result.get("imageCode"));
                        String option = result.get("option");
                        JSONObject optionObject = JSONObject.parseObject(option);
                        jsonObject.put("option",optionObject.toString());
                        jsonObject.put("state", "success");
                        jsonObject.put("chineseName", chineseName);
                    }
                }else{
                    jsonObject.put("message","内核文件不存在!");
                    jsonObject.put("state", "error");
                }

            }else{
                String platformOption = (String) request.getSession().getServletContext().getAttribute("platformOption");
                String tempPath = classesPath + File.separator+ "temp";
                String path = null;
                // On cached requests the image folder is always the web app's
                // pluginResource/image, whatever flag says, though flag is still passed to the
                // plugin.
                HttpSession session = request.getSession();
                ServletContext sc = session.getServletContext();
                path = sc.getRealPath("/pluginResource/image");
                // Same local-server lookup as in generatePluginPng, using the inner ip.
                String ip = null;
                List<ServerConfig.Server> servers = serverConfig.getServers();
                for (int i = 0; i < servers.size(); i++) {
                    ServerConfig.Server server = servers.get(i);
                    if(server.getId() == localId) {
                        ip = server.getIp();
                    }
                }
                JSONObject options = new JSONObject();
                options.put("websiteName",ip);
                options.put("jsResourcePath","/plugin");
                File file = new File(path);
                if(!file.exists()){
                    file.mkdir();
                }
                Method method = null;
                if("CustomPlugin_Echarts".equals(type)){
                    method = pluginClass.getMethod("getPluginDefaultImage",int.class,int.class,String.class,String.class,String.class,String.class);
                }else{
                    method = pluginClass.getMethod("getPluginDefaultImage",int.class,int.class,String.class,String.class,String.class);
                }
                Method getNameMethod = pluginClass.getMethod("getPluginName");
                Map<String, String> result = null;
                if("CustomPlugin_Echarts".equals(type)){
                    // The built-in entry named "自定义Echarts插件" keeps the option sent in pluginInfo.
                    // Any other name loads <name>.plugin from the option directory and adds
                    // pluginName to the config JSON. A null name makes equals throw, and the
                    // request reports error.
                    if(!name.equals("自定义Echarts插件")){
                        // Names with separators or ".." are refused before they reach a file path;
                        // the thrown message "invalid plugin name" is returned under code.
                        if(!isSafeName(name)){
                            throw new IllegalArgumentException("invalid plugin name");
                        }
                        String dir = request.getServletContext().getRealPath("/plugin/Custom_Echarts/option");
                        String fileName = name + ".plugin";
                        String pluginFile = dir + File.separator + fileName;
                        // A missing .plugin file makes readFileToString throw, so an unknown name
                        // reports error instead of falling back to pluginInfo.
                        echartsOption = FileUtils.readFileToString(new File(pluginFile),"UTF-8");
                        options.put("pluginName",name);
                    }
                    result = (Map<String, String>) method.invoke(null,Integer.parseInt(width),Integer.parseInt(height),path,flag,options.toString(),echartsOption);
                }else{
                    result = (Map<String, String>) method.invoke(null,Integer.parseInt(width),Integer.parseInt(height),path,flag,options.toString());
                }
                String chineseName = (String) getNameMethod.invoke(null,null);
                if("success".equals(result.get("state"))){
                    jsonObject.put("imageCode",result.get("imageCode"));
                    String option = result.get("option");
                    JSONObject optionObject = JSONObject.parseObject(option);
                    jsonObject.put("option",optionObject.toString());
                    jsonObject.put("state", "success");
                    jsonObject.put("chineseName", chineseName);
                }
            }
        }catch (Exception ex){
            // Every failure, reflection or file, is printed and reported as state "error" with the
            // exception message under code.
            ex.printStackTrace();
            jsonObject.put("state", "error");
            jsonObject.put("code",ex.getMessage());
        }
        return jsonObject;
    }

    /**
     * 保存编辑的控件option,分配一个唯一标识,通过唯一标识标识页面来获取这个值
     * **/
    @RequestMapping("/storageOption")
    @ResponseBody
    public Object storageOption(HttpServletRequest request){
        JSONObject object = new JSONObject();
        String option = request.getParameter("option");
        //生成一个唯一标识
        String uuid = UUID.randomUUID().toString();
        request.getSession().setAttribute(uuid,option);
        object.put("uuid",uuid);
        //根据控件名找到地址
        String type = request.getParameter("type");
        CacheManager cache = CacheManager.getInstance();
        // The page URL is contextPath/pluginHtmlPath/type.jsp, for example context "/app", path
        // "pages" and type "Bar" give "/app/pages/Bar.jsp".
        String pluginHtmlPath = cache.getCacheDataByKeyStr("pluginHtmlPath");
        String projectUrl = request.getContextPath();
        String jspUrl = projectUrl + "/"  + pluginHtmlPath + "/" + type + ".jsp";
        object.put("url",jspUrl);
        return object;
    }

    /**
     * 根据option返回合并后的option
     * **/
    @RequestMapping(value="/getOption",produces="text/plain;charset=UTF-8")
    @ResponseBody
    public String getOption(HttpServletRequest request){
        String type = request.getParameter("type");
        Class<?> pluginClass = (Class<?>) request.getSession().getServletContext().getAttribute(type);
        String option = request.getParameter("option");
        // Parsing and re-serialising normalises the option text before it is handed to the
        // plugin's getMixedOption.
        JSONObject optionJson = JSONObject.parseObject(option);
        String optionJsonString = null;
        try {
            Method method = pluginClass.getMethod("getMixedOption",String.class);
            optionJsonString = (String) method.invoke(null,optionJson.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
        optionJson = JSONObject.parseObject(optionJsonString);
        // A backgroundColor given as an object may carry a __canvasGradient key, which is dropped
        // before returning. A colour given as a plain string is not a JSONObject and passes
        // through unchanged.
        Object backgroundColor = optionJson.get("backgroundColor");
        if(backgroundColor instanceof JSONObject){
            JSONObject backColorObj = optionJson.getJSONObject("backgroundColor");
            if(backColorObj != null){
                if(backColorObj.containsKey("__canvasGradient")){
                    backColorObj.remove("__canvasGradient");
                }
            }
        }
        return optionJson.toString();
    }


    /**
     * 获取所有的控件信息
     * **/
    @RequestMapping("/getPlugins")
    @ResponseBody
    public Object getPlugins(HttpServletRequest request){
        // Turns the "plugin" context attribute, a map from jar name to plugin name, into an array
        // of {jarName, pluginName} objects in the map's iteration order.
        JSONArray jsonArray = new JSONArray();
        ServletContext sc = request.getSession().getServletContext();
        Map<String,String>  plugins = (Map<String, String>) sc.getAttribute("plugin");
        Iterator<String> keys = plugins.keySet().iterator();
        while (keys.hasNext()){
            JSONObject object = new JSONObject();
            String jarName = keys.next();
            String  pluginName = plugins.get(jarName);
            object.put("jarName",jarName);
            object.put("pluginName",pluginName);
            jsonArray.add(object);
        }
        return jsonArray;
    }


    /**
     * 获取控件树
     * **/
    @RequestMapping("/getPluginsTree")
    @ResponseBody
    public Object getPluginsTree(HttpServletRequest request){
        ServletContext sc = request.getSession().getServletContext();
        JSONArray plugins = (JSONArray) sc.getAttribute("pluginTree");
        JSONArray totalPlugin = new JSONArray();
        // The shared tree is copied into a new array first, so adding custom entries never changes
        // the attribute stored in the servlet context.
        totalPlugin.addAll(plugins);
        //动态添加其他插件
        String parent = request.getServletContext().getRealPath("/plugin/Custom_Echarts/option");
        File dir = new File(parent);
        if(dir.exists()) {
            // Every file in the option directory becomes a leaf under the parent "自定义插件", named by
            // the text before its first dot, so "sales.v2.plugin" gives "sales". All leaves share
            // the id CustomPlugin_Echarts, the type generateDefaultPluginPng handles.
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                String fileName = file.getName();
                String[] nameArr = fileName.split("\\.");
                String pluginName = nameArr[0];
                JSONObject pluginObj = new JSONObject();
                pluginObj.put("isParent", false);
                pluginObj.put("iconSkin", "template");
                pluginObj.put("name", pluginName);
                pluginObj.put("isPlugin", true);
                pluginObj.put("pId", "自定义插件");
                pluginObj.put("id", "CustomPlugin_Echarts");
                totalPlugin.add(pluginObj);
            }
        }
        return totalPlugin;
    }


    /**
     * 获取对应控件主题
     * **/
    @RequestMapping("/getThemes")
    @ResponseBody
    public Object getThemes(HttpServletRequest request){
        // Returns the default option together with the .js theme files found in
        // pluginResource/theme, each with a URL built from the local server's outer ip.
        JSONObject result = new JSONObject();
        String type = request.getParameter("type");
        String area = request.getParameter("area");
        try {
            HttpSession session = request.getSession();
            ServletContext sc = session.getServletContext();
            String pluginThemePath = sc.getRealPath("/pluginResource/theme");
            File file = new File(pluginThemePath);
            // Theme URLs use the outer ip of the server matching localId; the last match wins and
            // no match leaves the prefix "null".
            String ip = null;
            List<ServerConfig.Server> servers = serverConfig.getServers();
            for (int i = 0; i < servers.size(); i++) {
                ServerConfig.Server server = servers.get(i);
                if(server.getId() == localId) {
                    ip = server.getOuterIp();
                }
            }
            Class<?> pluginClass = (Class<?>) request.getSession().getServletContext().getAttribute(type);
            String option = null;
            Method method = null;
            // Here the presence of area, not the type name, decides between generateDefaultOption
            // and generateDefaultOptionByArea.
            if(area == null){
                method = pluginClass.getMethod("generateDefaultOption",null);
                option = (String) method.invoke(null,null);
            }else{
                method = pluginClass.getMethod("generateDefaultOptionByArea",String.class);
                option = (String) method.invoke(null,area);
            }
            // A missing theme folder is created and reported as having no themes, the same result
            // as an empty folder or a plain file at that path.
            if(file.exists()){
                if(file.isDirectory()){
                    //循环遍历下面的所有主题
                    File[] themeFiles = file.listFiles();
                    if(themeFiles.length == 0){
                        result.put("state","failed");
                        result.put("message","无主题可供选择");
                    }else{
                        result.put("state","success");
                        JSONArray themes = new JSONArray();
                        for (File theme : themeFiles) {
                            String name = theme.getName();
                            String[] names = name.split("\\.");
                            // Only files whose second dot-separated part is "js" are listed, so
                            // "dark.js" gives name "dark" and src ip +
                            // "/pluginResource/theme/dark.js". A file name without a dot makes
                            // names[1] throw and the whole request fails.
                            if(names[1].equals("js")){
                                JSONObject object = new JSONObject();
                                object.put("name", names[0]);
                                object.put("src", ip + "/pluginResource/theme/" + name);
                                themes.add(object);
                            }
                        }
                        result.put("themes",themes);
                        result.put("option", JSONObject.parse(option));
                    }
                }else{
                    result.put("state","failed");
                    result.put("message","无主题可供选择");
                }
            }else{
                file.mkdir();
                result.put("state","failed");
                result.put("message","无主题可供选择");
            }
        }catch (Exception e){
            // Any exception, including an unknown type, gives the same generic failure message and
            // nothing is printed.
            result.put("state","failed");
            result.put("message","获取主题出错");
        }

        return result;
    }

    /**
     * 获取html
     * **/
    @ResponseBody
    @RequestMapping("/getHtml")
    public String getHtml(){
        // Returns a fixed sample HTML page as the response body; nothing in it depends on the
        // request.
        return "<!DOCTYPE html>\n" +
                "<html lang=\"\">\n" +
                "<head>\n" +
                "    <meta charset=\"utf-8\">\n" +
                "    <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\n" +
                "    <meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0\">\n" +
                "    <meta http-equiv=\"Access-Control-Allow-Origin\" content=\"*\"/>\n" +
                "    <title>示例页面</title>\n" +
                "\n" +
                "</head>\n" +
                "<body style=\"padding:0px;margin:0px;\">\n" +
                "<div id=\"app\">\n" +
                "   <button onclick=\"hello()\">测试按钮</button>\n" +
                "</div>\n" +
                "</body>\n" +
                "<style type=\"text/css\">\n" +
                "    body {\n" +
                "        width: 100%;\n" +
                "        height: 100%;\n" +
                "        margin: 0px;\n" +
                "        padding: 0px;\n" +
                "        border: none;\n" +
                "        overflow: hidden;\n" +
                "        position: absolute;\n" +
                "    }\n" +
                "</style>\n" +
                "<script type=\"text/javascript\">\n" +
                "  function hello(){\n" +
                "\talert(\"hello\");\n" +
                "  }\n" +
                "  \n" +
                "</script>\n" +
                "   \n" +
                "</html>\n";
    }

    /**
     * 上传文件
     * **/
    @ResponseBody
    @RequestMapping(path = "/uploadFile")
    public String doUploadFile(@RequestParam(value = "file") MultipartFile file, HttpServletRequest request) {
        HttpSession session = request.getSession();
        ServletContext sc = session.getServletContext();
        // Uploads go to pluginResource/upload under the web app root, created here when missing;
        // mkdir creates only that last level.
        String parent = sc.getRealPath("/pluginResource");
        String upload = parent + File.separator + "upload";
        File uploadDir = new File(upload);
        if(!uploadDir.exists()){
            uploadDir.mkdir();
        }
        JSONObject jsonObject = new JSONObject();
        // Only the last dot-separated part of the built name is kept as the extension, for example
        // "chart.final.PNG" gives "PNG". A name without a dot yields the whole name.
        String filename = WebUtil.buildFileName (file.getOriginalFilename ());
        String[] fileNames = filename.split("\\.");
        String fileType = fileNames[fileNames.length - 1];
        try {
            // The extensions jsp and jspx are refused in any letter case; the thrown exception is
            // caught and reported as 上传失败.
            if (fileType.equalsIgnoreCase("jsp") || fileType.equalsIgnoreCase("jspx")) {
                throw new Exception("不能上传可执行文件");
            }
            // The stored name is the current time in milliseconds plus the extension, dropping the
            // original name. The client learns the stored name from the message field.
            String newFileName = System.currentTimeMillis() + "." + fileType;
            File uploadFile = new File(upload + File.separator + newFileName);
            if(!uploadFile.exists()){
                uploadFile.createNewFile();
            }
            // transferTo writes the upload's content into the file created above.
            file.transferTo(uploadFile);
            //上传成功
            jsonObject.put("state","success");
            jsonObject.put("message",newFileName);
        } catch (Exception e) {
            jsonObject.put("state","failed");
            jsonObject.put("message","上传失败");
            e.printStackTrace ();
        }
        // The JSON is serialised here, so the body is text rather than a converted object.
        return jsonObject.toString();
    }

    /**
     * 获取本地已有的自定义Echarts插件
     * **/
    @RequestMapping("/getCustomPlugins")
    @ResponseBody
    public Object getCustomPlugins(HttpServletRequest request){
        // Lists the custom plugin names as the option directory's file names cut at their first
        // dot; a missing directory gives an empty array.
        JSONArray jsonArray = new JSONArray();
        String parent = request.getServletContext().getRealPath("/plugin/Custom_Echarts/option");
        File dir = new File(parent);
        if(dir.exists()){
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                String fileName = file.getName();
                String[] nameArr = fileName.split("\\.");
                jsonArray.add(nameArr[0]);
            }
        }
        return jsonArray;
    }

    /**
     * 导入自定义的插件
     * **/
    @ResponseBody
    @RequestMapping(path = "/importCustomPlugins")
    public Object importCustomPlugins(@RequestParam(value = "file") MultipartFile file, HttpServletRequest request){
        JSONObject result = new JSONObject();
        try{
            String parent = request.getServletContext().getRealPath("/plugin/Custom_Echarts/option");
            // Only uploads whose original name ends with ".zip", case-sensitive, are unpacked; any
            // other upload gets a failed state with a message and nothing is written.
            if(file.getOriginalFilename().endsWith(".zip")){
                // The upload is copied to a temp file, then unpacked into a newly created temp
                // directory so its files never mix with existing ones.
                Path tempFile = Files.createTempFile("upload-", ".zip");
                Files.copy(file.getInputStream(), tempFile, StandardCopyOption.REPLACE_EXISTING);
                File unzipDir = Files.createTempDirectory("upload-").toFile();
                EFFileUtils.unzip(tempFile.toFile(),unzipDir);
                //只导入插件文件(.plugin)
                for (File plugin : unzipDir.listFiles((dir, name) -> name.endsWith(".plugin"))) {
                    FileUtils.copyFileToDirectory(plugin, new File(parent));
                }
                // The unpacked directory is removed once its plugin files are copied.
                FileUtils.deleteDirectory(unzipDir);
                result.put("state","success");
                result.put("data","上传文件成功");
            }else{
                result.put("state","failed");
                result.put("message","请上传一个zip文件");
            }
        }catch (Exception e){
            // Any failure is printed and reported as failed without a message.
            e.printStackTrace();
            result.put("state","failed");
        }
        return result;
    }

    /**
     * 导出自定义插件
     * **/
    @RequestMapping("/exportCustomPlugins")
    @ResponseBody
    public void exportCustomPlugins(HttpServletRequest request,HttpServletResponse response){
        try{
            JSONArray jsonArray = new JSONArray();
            String parent = request.getServletContext().getRealPath("/plugin/Custom_Echarts/option");
            // A random UUID names the temporary zip, so two exports running at once write
            // different files.
            String uuid = UUID.randomUUID().toString();
            String classesPath = StringUtils.uriDecode(this.getClass().getClassLoader().getResource("").getPath(), StandardCharsets.UTF_8);
            String tempPath = classesPath + File.separator+ "temp";
            String zipPath = tempPath + File.separator + uuid + ".zip";
            //将文件压缩成zip
            EFFileUtils.zipDirectory(parent,zipPath);
            // The zip is read fully into memory and deleted before anything is written, so
            // Content-Length is its exact byte count.
            byte[] data = FileUtils.readFileToByteArray(new File(zipPath));
            new File(zipPath).delete();
            String fileName = "plugin.zip";
            fileName = URLEncoder.encode(fileName, "UTF-8");
            response.setContentType("application/octet-stream");
            response.setHeader("Content-disposition", "attachment; filename="+fileName);// 设置文件名
            response.setHeader("Content-Length", String.valueOf(data.length));
            // The method returns nothing; the zip bytes are written straight to the response
            // stream as an attachment named plugin.zip.
            ServletOutputStream os = response.getOutputStream();
            IOUtils.write(data,os);
            os.flush();
            os.close();
        }catch (Exception e){
            // Errors are only printed; headers already set stay on the response.
            e.printStackTrace();
        }
    }

    /**
     *删除自定义控件
     * **/
    @RequestMapping("/deletePlugin")
    @ResponseBody
    public Object deletePlugin(HttpServletRequest request){
        JSONObject result = new JSONObject();
        try{
            String pluginName = request.getParameter("pluginName");
            // A name with separators or ".." is refused with state failed and no file is touched.
            if(!isSafeName(pluginName)){
                result.put("state","failed");
                return result;
            }
            String parent = request.getServletContext().getRealPath("/plugin/Custom_Echarts/option");
            String fileName = parent + File.separator + pluginName + ".plugin";
            File pluginFile = new File(fileName);
            // A missing file still reports success, so deleting the same name twice succeeds both
            // times.
            if(pluginFile.exists()){
                pluginFile.delete();
            }
            result.put("state","success");
        }catch (Exception e){
            result.put("state","failed");
        }
        return result;
    }

    /**
     * 获取自定义插件内容
     * **/
    @RequestMapping("/getContent")
    @ResponseBody
    public Object getContent(HttpServletRequest request){
        JSONObject res = new JSONObject();
        try{
            String name = request.getParameter("name");
            // The same name check as deletePlugin runs before the name is joined into a path.
            if(!isSafeName(name)){
                res.put("state","failed");
                return res;
            }
            String parent = request.getServletContext().getRealPath("/plugin/Custom_Echarts/option");
            File plugin = new File(parent + File.separator + name + ".plugin");
            // A missing or unreadable file makes readFileToString throw and the request reports
            // failed.
            String content = FileUtils.readFileToString(plugin,"UTF-8");
            res.put("state","success");
            res.put("content",content);
        }catch (Exception e){
            res.put("state","failed");
        }
        return res;
    }

    /**
     * 保存自定义插件
     * **/
    @RequestMapping("/saveCustomPlugin")
    @ResponseBody
    public Object saveCustomPlugin(HttpServletRequest request){
        JSONObject res = new JSONObject();
        try{
            String pluginOption = request.getParameter("pluginOption");
            // pluginOption is URL-decoded once more after the container's parameter decoding, then
            // parsed; it must hold pluginName and option fields.
            String decodePluginOption = URLDecoder.decode(pluginOption,"UTF-8");
            JSONObject optionObj = JSONObject.parseObject(decodePluginOption);
            String parent = request.getServletContext().getRealPath("/plugin/Custom_Echarts/option");
            File optionDir = new File(parent);
            // The option directory is created when missing, before the name is checked, so a
            // refused name can still leave an empty directory.
            if(!optionDir.exists()){
                optionDir.mkdir();
            }
            String fileName = optionObj.getString("pluginName");
            // pluginName must pass the separator and ".." check before it becomes a file name.
            if(!isSafeName(fileName)){
                res.put("state","failed");
                return res;
            }
            String option = optionObj.getString("option");
            File pluginFile = new File(parent + File.separator + fileName + ".plugin");
            if(!pluginFile.exists()){
                pluginFile.createNewFile();
            }
            // writeStringToFile replaces any earlier content entirely; this overload writes with
            // the platform default charset, while the readers here decode as UTF-8.
            FileUtils.writeStringToFile(pluginFile,option);
            res.put("state","success");
        }catch (Exception e){
            res.put("state","failed");
        }
        return res;
    }
}
