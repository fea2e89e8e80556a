/*
 * Three Spring endpoints hand chart-plugin work to a plugin class chosen at runtime. Each endpoint
 * reads request parameters, takes the Class stored in the servlet context under the "type"
 * parameter, and calls a static method with a fixed name and signature on it by reflection. The
 * HTML and data endpoints first add an RSA-encrypted timestamp "token" to the option JSON. They
 * then turn the plugin's integer code into a JSON state/message reply. The PNG endpoint returns
 * the plugin's string or a fixed failure text. Only the "CustomPlugin_Echarts" type also gets the
 * js and css file names found under plugin/Custom_Echarts in the web root.
 */
package com.solronor.controller.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solronor.util.RsaUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 图表插件后台服务类
 *
 */
@Controller
@RequestMapping("/pluginService")
public class PluginService {

	/**
	 * 生成图表的HTML
	 * 
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "/generatePluginHtml", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public Object generatePluginHtml(HttpServletRequest request) {
		// Filled with state and message either by the normal path or by the catch block, then
		// serialized once at the end.
		JSONObject object = new JSONObject();
		try {
			// 前端传递的参数包括插件类型,配置项，css/js资源路径，生成的html文件存放的路径
			String jsResourcePath = request.getParameter("jsResourcePath");
			String option = request.getParameter("option");
			String width = request.getParameter("width");
			String height = request.getParameter("height");
			String path = request.getParameter("path");
			String type = request.getParameter("type");
			String reportInfo = request.getParameter("reportInfo"); // 传递的参数
			
			request.getParameter("x");
			request.getParameter("y");
			
			// 定义自定义插件的路径
			ServletContext sc = request.getServletContext();
			String scPath = sc.getRealPath("/");		
			// Paths are built by concatenation; if scPath already ends with a separator the result
			// has a doubled one, which java.io.File normalizes.
			String pluginResourcePath = scPath+File.separator+"plugin";
			String customPath = pluginResourcePath+File.separator+"Custom_Echarts";
			String customJsPath = customPath+File.separator+"js";
			String customCssPath = customPath+File.separator+"css";
			// 将客户传递过来的图表配置参数添加token参数
			String publicKey = (String) sc.getAttribute("publicKey");
			// option must be JSON object text; a parse error or a null result from a missing
			// parameter ends in the catch block with state failed.
			JSONObject optionObj = JSONObject.parseObject(option);
			option = optionObj.toJSONString();
			// The token is the current time in milliseconds, encrypted with the "publicKey"
			// context attribute; only optionObj carries it, not the reassigned option string.
			String data = String.valueOf(System.currentTimeMillis());
			String encryptData = RsaUtils.encrypt(data,RsaUtils.getPublicKey(publicKey));
			optionObj.put("token", encryptData);
			
			// 将String类型的width,height参数转换成int类型
			int widthInt = Integer.parseInt(width);
			int heightInt = Integer.parseInt(height);

			// 通过反射的方式执行不同插件生成HTML文件的代码
			Class<?> pluginClass = (Class<?>) request.getSession().getServletContext()
					.getAttribute(type);
			// getMethod needs a public method with exactly (String, String, int, int, String,
			// String); invoke is called with a null target, so the method must be static.
			Method method = pluginClass.getMethod("generatePluginHtml", String.class, String.class,
					int.class, int.class, String.class,String.class);
			
			// js、css、json文件的对象数组,字符串
			int code;
			// Only this type receives a resource descriptor JSON in place of the raw
			// jsResourcePath.
			if("CustomPlugin_Echarts".equals(type)){
				File jsDir = new File(customJsPath);
				File cssDir = new File(customCssPath);
				JSONArray jsArray = new JSONArray();
				JSONArray cssArray = new JSONArray();

				if (jsDir.exists() && jsDir.isDirectory()) {
					FilenameFilter jsFilter = new FilenameFilter() {
						@Override
						public boolean accept(File dir, String name) {
							return name.endsWith(".js");
						}
					};
					// listFiles returns null on an I/O error, which makes the stream throw and the
					// request fail.
					File[] jsFiles = jsDir.listFiles(jsFilter);
					// 按照文件名称排序，最终运行结果确保每次都一样
					List<File> fileList = Arrays.stream(jsFiles).sorted((f1, f2)->{
						String name1 = f1.getName();
						String name2 = f2.getName();
						return name1.compareToIgnoreCase(name2);
					}).collect(Collectors.toList());
					for (int i = 0; i < fileList.size(); i++) {
						jsArray.add(fileList.get(i).getName());
					}
				}
	
				if (cssDir.exists() && cssDir.isDirectory()) {
					FilenameFilter cssFilter = new FilenameFilter() {
						@Override
						public boolean accept(File dir, String name) {
							return name.endsWith(".css");
						}
					};
					// CSS names keep whatever order listFiles returns, which is not sorted.
					File[] cssFiles = cssDir.listFiles(cssFilter);
					for (int i = 0; i < cssFiles.length; i++) {
						cssArray.add(cssFiles[i].getName());
					}
				}

				// Example result: {"js":["a.js"],"css":["s.css"],"path":jsResourcePath}.
				JSONObject resourceObj = new JSONObject();
				resourceObj.put("js", jsArray);
				resourceObj.put("css", cssArray);
				resourceObj.put("path", jsResourcePath);
				
				// The result is unboxed from Integer, so a null return throws and is reported as
				// failed.
				code = (Integer) method.invoke(null, resourceObj.toString(), optionObj.toString(), widthInt, heightInt,
						path,reportInfo);
			}else{
				code = (Integer) method.invoke(null, jsResourcePath, optionObj.toString(), widthInt, heightInt,
						path,reportInfo);
			}
			
			System.out.println("文件路径:"+path);
			
			// Only code 1 means failure; any other value, including negatives, reports success.
			if (code == 1) {
				object.put("state", "failed");
				object.put("message", "生成HTML文件失败");

			} else {
				object.put("state", "success");
				object.put("message", "生成HTML文件成功");
			}
		} catch (Exception e) {
			e.printStackTrace();
			object.put("state", "failed");
			object.put("message", e.getMessage());
		}
		return object.toString();
	}


	/**
	 * 生成图表的图片
	 * 
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "/generatePluginPng", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public String generatePluginPng(HttpServletRequest request) {
		try {
			// 前端传递的参数包括插件类型,配置项，css/js资源路径，图表位置
			String jsResourcePath = request.getParameter("jsResourcePath");
			String width = request.getParameter("width");
			String height = request.getParameter("height");
			String option = request.getParameter("option");
			String type = request.getParameter("type");

			// 获取当前classes的路径，保存到临时文件夹中
			String classesPath = StringUtils.uriDecode(getClass().getClassLoader().getResource("").getPath(), StandardCharsets.UTF_8);
			String tempPath = classesPath + File.separator + "temp";
			// 图表的位置坐标
			String xStr = request.getParameter("x");
			String yStr = request.getParameter("y");
			String pathId = request.getParameter("pathID");

			// 将String类型的width,height参数转换成int类型
			int widthInt = Integer.parseInt(width);
			// A bad width, height, x or y falls into the catch block and returns the fixed failure
			// text.
			int heightInt = Integer.parseInt(height);

			// 通过反射的方式执行不同插件生成图片的代码
			Class<?> pluginClass = (Class<?>) request.getSession().getServletContext()
					.getAttribute(type);
			// This signature adds two int positions and a pathID string after the output
			// directory.
			Method method = pluginClass.getMethod("generatePluginPng", String.class, String.class,
					int.class, int.class, String.class, int.class, int.class, String.class);

			// 以字符串形式返回生成的图片数据
			String result = (String) method.invoke(null, jsResourcePath, option, widthInt,
					heightInt, tempPath, Integer.parseInt(xStr), Integer.parseInt(yStr), pathId);
			// The plugin signals failure with the literal "error"; any other string is returned
			// unchanged.
			if ("error".equals(result)) {
				return "生成图片失败";
			} else {
				return result;
			}
		} catch (Exception e) {
			// Every exception gives the same text, and nothing is logged.
			return "生成图片失败";
		}
		
	}
	
	/**
	 * 生成图表的json数据
	 * 
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "/generatePluginData", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public Object generatePluginData(HttpServletRequest request) {
		JSONObject object = new JSONObject();
		try {
			// 前端传递的参数包括插件类型,配置项，css/js资源路径，生成的文件存放的路径
			String jsResourcePath = request.getParameter("jsResourcePath");
			String option = request.getParameter("option");
			String width = request.getParameter("width");
			String height = request.getParameter("height");
			String path = request.getParameter("path");
			String type = request.getParameter("type");
			String reportInfo = request.getParameter("reportInfo"); // 传递的参数
			
			// 将客户传递过来的图表配置参数添加token参数
			ServletContext sc = request.getServletContext();
			String publicKey = (String) sc.getAttribute("publicKey");
			// Same token handling as the HTML endpoint: a timestamp encrypted with the context
			// public key.
			JSONObject optionObj = JSONObject.parseObject(option);
			option = optionObj.toJSONString();
			String data = String.valueOf(System.currentTimeMillis());
			String encryptData = RsaUtils.encrypt(data,RsaUtils.getPublicKey(publicKey));
			optionObj.put("token", encryptData);
			
			// 将String类型的width,height参数转换成int类型
			int widthInt = Integer.parseInt(width);
			int heightInt = Integer.parseInt(height);

			// 通过反射的方式执行不同插件生成数据的代码
			Class<?> pluginClass = (Class<?>) request.getSession().getServletContext()
					.getAttribute(type);
			// The signature matches generatePluginHtml, and jsResourcePath is always passed
			// unchanged here.
			Method method = pluginClass.getMethod("generatePluginData", String.class, String.class,
					int.class, int.class, String.class,String.class);
			
			int code = (Integer) method.invoke(null, jsResourcePath, optionObj.toString(), widthInt, heightInt,
						path,reportInfo);
			
			// Same code rule as the HTML endpoint, and the messages also refer to HTML generation.
			if (code == 1) {
				object.put("state", "failed");
				object.put("message", "生成HTML文件失败");

			} else {
				object.put("state", "success");
				object.put("message", "生成HTML文件成功");
			}
		} catch (Exception e) {
			e.printStackTrace();
			object.put("state", "failed");
			object.put("message", e.getMessage());
		}
		return object.toString();
	}

}
