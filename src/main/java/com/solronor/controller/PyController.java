/*
 * Exposes two HTTP endpoints under /py that hand a user's stored form templates to outside
 * programs. execute builds a rules file from the templates' cel files with RuleGenerator, runs a
 * Python script with the request's param and that file's path, and returns the script's printed
 * JSON. deepseek first matches the question against template names, then posts a prompt to a local
 * chat service and turns its JSON reply into a DeepseekState code through parseAnswers, which
 * treats parameters whose value is XX as still missing. When the client answers a PARAMS_INSUFF
 * prompt, processQAP builds the follow-up question from those answers and the earlier parameter
 * JSON.
 */
package com.solronor.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.solronor.entity.Template;
import com.solronor.enumration.DeepseekState;
import com.solronor.service.ITemplateService;
import com.solronor.util.CacheManager;
import com.solronor.util.RsaUtils;
import com.solronor.util.RuleGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/py")
public class PyController {
	/**
	 * Supplies the templates for the fixed designer id, and in parseAnswers the template loaded by
	 * the id the model returned.
	 */
	@Autowired
	ITemplateService templateService;
	/**
	 * Returns the script's stdout parsed as one JSON object. Any exception, including stdout that
	 * is not JSON, is only printed, so the caller then gets an empty object.
	 */
	@ResponseBody
	@RequestMapping(path = "/execute", method = RequestMethod.POST)
	public Object execute(HttpServletRequest request) {
		JSONObject result = new JSONObject();
		try {
			StringBuffer sb = new StringBuffer();
			// userId and companyId are fixed, so every request reads the same cel folder,
			// classDir/cel/1/2, and the templates designed by user 2.
			String userId = "2";
			String companyId = "1";
            // Depends on the classpath value having been put into the CacheManager cache before
            // any request arrives.
            String classDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath").toString();
			String celPath = classDir + File.separator + "cel"+File.separator+companyId+File.separator+userId;
			JSONArray templateArray = new JSONArray();
			 List<Template> allTemplates = templateService.listTemplateByDesignUserId(Integer.parseInt(userId));
			 // Keyed by template name, so when two templates share a name the later one in the
			 // list replaces the earlier one.
			 Map<String, Template> templateMap = new HashMap<>();
			 for (int i = 0; i < allTemplates.size(); i++) {
				 Template template = allTemplates.get(i);
				 templateMap.put(template.getName(), template);
			 }
			 String ruleDir = classDir + File.separator + "rule";
			 File rule = new File(ruleDir);
			 // mkdir creates only the last directory, so classDir itself must already exist.
			 if(!rule.exists()) {
				 rule.mkdir();
			 }
			 String ruleText = RuleGenerator.generateRules(celPath,templateMap);
			 // A random UUID file name keeps concurrent requests from overwriting each other's
			 // rules; nothing here deletes the file afterwards.
			 String ruleFile = ruleDir+File.separator+UUID.randomUUID().toString()+".rule";
			 FileUtils.writeStringToFile(new File(ruleFile), ruleText);
			 
			// A missing param makes URLEncoder.encode below throw NullPointerException, which ends
			// in the catch with an empty result.
			String param = request.getParameter("param");
			String pythonFile = classDir+File.separator+"pyCode"+File.separator+"templateRuleByFile.py" ;
			System.out.println("byFile");
			System.out.println(URLEncoder.encode(param,"UTF-8"));
			System.out.println(URLEncoder.encode(ruleFile,"UTF-8"));
			ProcessBuilder pb = new ProcessBuilder("python", pythonFile, URLEncoder.encode(param,"UTF-8"),URLEncoder.encode(ruleFile,"UTF-8"));
			// Merging stderr into stdout lets one loop drain both streams, but any error text the
			// script prints then joins sb and makes the final JSON parse fail.
			pb.redirectErrorStream(true);
			long start = System.currentTimeMillis();
			System.out.println("开始调用python文件");
            Process process = pb.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // Lines are appended without separators, so multi-line output becomes one string.
            // Reading to end of stream before waitFor drains the pipe so the child process can
            // finish.
            while ((line = reader.readLine()) != null) {
                System.out.println(line);
                sb.append(line);
            }
            long end = System.currentTimeMillis();
            // Elapsed time is in whole seconds by integer division; for example, 2500 ms prints 2.
            System.out.println("共耗时:"+(end-start)/1000+":"+sb.toString());
            int exitCode = process.waitFor();
		    System.out.println("Exit code: " + exitCode); 
		    result.putAll(JSONObject.parseObject(sb.toString()));
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Acts as a small state machine driven by the curState the client sends. When the name search
	 * is ambiguous or empty it returns MULTI_TEMPLATE or NO_TEMPLATE without calling the model;
	 * otherwise it asks the chat service and reports a state with a message, templates or
	 * parameter JSON. Exceptions come back as state "failed" with the exception message.
	 */
	@ResponseBody
	@RequestMapping(path = "/deepseek", method = {RequestMethod.POST,RequestMethod.GET})
	public Object deepseek(HttpServletRequest request) {
		JSONObject result = new JSONObject();
		try {
			String question = request.getParameter("question");
			String session_id = request.getParameter("session_id");
			// A missing or non-numeric curState throws NumberFormatException, which is reported as
			// state failed.
			int curState = Integer.parseInt(request.getParameter("curState"));
			long start = System.currentTimeMillis();
			String userId = "2";
			String companyId = "1";
            String classDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath").toString();
			String celPath = classDir + File.separator + "cel"+File.separator+companyId+File.separator+userId;
			JSONArray templateArray = new JSONArray();
			 List<Template> allTemplates = templateService.listTemplateByDesignUserId(Integer.parseInt(userId));
			 JSONArray perhapsTemplate = new JSONArray();//精简后的模板名称集合
			 String processQues = "";
			 // Removes a fixed two-character prefix, so only the rest of the question has to
			 // appear in a template name. Matching uses the raw parameter; URL decoding happens
			 // only later, before the prompt is built.
			 if(question.startsWith("查看")) {
				 processQues = question.substring(2, question.length());
			 }else {
				 processQues = question;
			 }
			 Map<String, Template> templateMap = new HashMap<>();
			 for (int i = 0; i < allTemplates.size(); i++) {
				 Template template = allTemplates.get(i);
				 templateMap.put(template.getName(), template);
				 // Substring match: a question "order" matches both "order" and "order list",
				 // giving two candidates and an early MULTI_TEMPLATE return.
				 if(template.getName().contains(processQues)) {
					 JSONObject templateObj = new JSONObject();
					 templateObj.put("name", template.getName());
					 templateObj.put("id", template.getId());
					 perhapsTemplate.add(templateObj);
				 }
			 }
			 
			 
			 // In MULTI_TEMPLATE or PARAMS_INSUFF the candidate count is ignored and the model is
			 // always called. Otherwise two or more candidates return MULTI_TEMPLATE, zero returns
			 // NO_TEMPLATE, and only exactly one falls through.
			 if((curState==DeepseekState.MULTI_TEMPLATE.getCode()||curState==DeepseekState.PARAMS_INSUFF.getCode())) {
				 
			 }else if(perhapsTemplate.size()>1) {
				 result.put("state",DeepseekState.MULTI_TEMPLATE.getCode());//模板找到多个符合条件. 递交给用户交互式选择
				 result.put("templates", perhapsTemplate);
				 return result;
			 }else if(perhapsTemplate.size()!=1){
				 result.put("state",DeepseekState.NO_TEMPLATE.getCode());//找不到对应名称的模板
				 return result;
			 }
			 URL url = new URL("http://127.0.0.1:5001/api/chat");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Host", "127.0.0.1:5001");
            connection.setRequestProperty("Connection", "keep-alive");
            connection.setDoOutput(true);
            
            //大模型根据第二层的 推荐表单模板名称数组 解析得出 应该使用哪个表单
            question = URLDecoder.decode(question, "UTF-8");
			// If curState matches none of the codes checked below, the body stays empty and the
			// service receives an empty POST.
			String jsonInputString = "";
			if(curState==DeepseekState.NO_TEMPLATE.getCode()||curState==DeepseekState.PARSE_RIGHT_WITH_ID.getCode()||curState==DeepseekState.PARSE_RIGHT_WITH_ID_PARAM.getCode() || curState==DeepseekState.MULTI_TEMPLATE.getCode()) {
				// toJSONString quotes and escapes the question and session id, so quotes inside
				// them do not break the hand-built JSON; a missing session_id becomes the string
				// "null" through String.valueOf.
				jsonInputString = "{\"question\": "+JSONObject.toJSONString(question+",返回json格式字符串,不需要其他信息，以{开始,}结束")+",\"stream\": false , \"session_id\":"+JSONObject.toJSONString(String.valueOf(session_id))+"}";
			}else if(curState==DeepseekState.PARAMS_INSUFF.getCode()) {
				// curParam must be a JSON object, and processQAP skips its first key.
				String param = request.getParameter("curParam");
				param = URLDecoder.decode(param, "UTF-8");
				String newQuestion = this.processQAP(question, param);
				jsonInputString = "{\"question\": "+JSONObject.toJSONString(newQuestion+",返回json格式字符串,不需要其他信息，以{开始,}结束")+",\"stream\": false , \"session_id\":"+JSONObject.toJSONString(String.valueOf(session_id))+"}";
			}
			// Writing the body through getOutputStream sends the request. Closing the stream
			// before getInputStream lets the request complete before the reply is read.
			try (OutputStream os = connection.getOutputStream()) {
				byte[] input = jsonInputString.getBytes("utf-8");
			    os.write(input, 0, input.length);
			}
			StringBuilder response = new StringBuilder();
			try(BufferedReader br = new BufferedReader(
		    		  new InputStreamReader(connection.getInputStream(), "utf-8"))){
		    		    String responseLine = null;
		    		    while ((responseLine = br.readLine()) != null) {
		    		        // Each line is trimmed and joined without separators, so the reply
		    		        // becomes one line whose prefix decides the branch below.
		    		        response.append(responseLine.trim());
		    		    }
		    		    System.out.println(response.toString());
			}
			String answers = response.toString();
			if(answers.startsWith("```json")) {
				// Strips a Markdown fence, 7 characters for the opening ```json and 3 for the
				// closing ```; for example, ```json{"id":5}``` yields {"id":5}.
				String jsonStr = answers.substring(7, answers.length()-3);
				JSONObject obj = JSONObject.parseObject(jsonStr);
				// An id key means the model picked one template; otherwise the object's keys are
				// offered back to the user as template choices.
				if(obj.containsKey("id")) {
					JSONObject ansObj = this.parseAnswers(jsonStr,celPath);
					int state = ansObj.getInteger("state");
					String tips = "请指定";
					String urlParam = "";
					if(state==DeepseekState.PARAMS_INSUFF.getCode()) {
						JSONArray labels = ansObj.getJSONArray("labels");
						// Joins labels with commas after the fixed prefix; for example, labels [A,
						// B] give the prefix followed by "A,B".
						for(int i=0;i<labels.size();i++) {
							if(i==labels.size()-1) {
								tips += labels.getString(i);
							}else {
								tips += labels.getString(i)+",";
							}
						}
					}else {
						// The token is the RSA encryption of timestamp@companyId@userId, here
						// timestamp@1@2, with the public key stored in the servlet context.
						String publicKey = (String) request.getServletContext().getAttribute("publicKey");
						String timestamp = String.valueOf(System.currentTimeMillis());
						String keyStr = timestamp + "@" + companyId + "@" + userId;
						String token = RsaUtils.encrypt(keyStr, RsaUtils.getPublicKey(publicKey));
						urlParam = "id="+ansObj.getInteger("id")+"&token="+token;
						// paramDesc is present only for PARSE_RIGHT_WITH_ID_PARAM; for
						// PARSE_RIGHT_WITH_ID the params part is left out.
						if(ansObj.getString("paramDesc")!=null) {
							urlParam+="&params="+ansObj.getString("paramDesc");
						}
					}
					long end = System.currentTimeMillis();
					result.put("state", state);
					if(state==DeepseekState.PARAMS_INSUFF.getCode()) {
						result.put("message",tips);
						// time is whole seconds since the request began, including the model call.
						result.put("time", (end-start)/1000);
						result.put("param", jsonStr);
					}else {
						result.put("message",urlParam);
						result.put("time", (end-start)/1000);
					}
				}else {//没和精确到 某一个表单模板，递交给用户
					result.put("state",DeepseekState.MULTI_TEMPLATE.getCode());//模板找到多个符合条件. 递交给用户交互式选择
					Set<String> keyset = obj.keySet();
					Iterator<String> iterator = keyset.iterator();
					JSONArray templates = new JSONArray();
					while(iterator.hasNext()) {
						String key = iterator.next();
						templates.add(key);
					}
					result.put("templates", templates);
				}
			}else if(answers.startsWith("{")) {
				String jsonStr = answers;
				JSONObject obj = JSONObject.parseObject(jsonStr);
				if(obj.containsKey("id")) {
					JSONObject ansObj = this.parseAnswers(jsonStr,celPath);
					int state = ansObj.getInteger("state");
					String tips = "请指定";
					String urlParam = "";
					if(state==DeepseekState.PARAMS_INSUFF.getCode()) {
						JSONArray labels = ansObj.getJSONArray("labels");
						for(int i=0;i<labels.size();i++) {
							if(i==labels.size()-1) {
								tips += labels.getString(i);
							}else {
								tips += labels.getString(i)+",";
							}
						}
					}else {
						String publicKey = (String) request.getServletContext().getAttribute("publicKey");
						String timestamp = String.valueOf(System.currentTimeMillis());
						String keyStr = timestamp + "@" + companyId + "@" + userId;
						String token = RsaUtils.encrypt(keyStr, RsaUtils.getPublicKey(publicKey));
						urlParam = "id="+ansObj.getInteger("id")+"&token="+token;
						if(ansObj.getString("paramDesc")!=null) {
							urlParam+="&params="+ansObj.getString("paramDesc");
						}
					}
					long end = System.currentTimeMillis();
					result.put("state", state);
					if(state==DeepseekState.PARAMS_INSUFF.getCode()) {
						result.put("message",tips);
						result.put("time", (end-start)/1000);
						result.put("param", jsonStr);
					}else {
						result.put("message",urlParam);
						result.put("time", (end-start)/1000);
					}
				}else {//没和精确到 某一个表单模板，递交给用户
					result.put("state",DeepseekState.MULTI_TEMPLATE.getCode());//模板找到多个符合条件. 递交给用户交互式选择
					Set<String> keyset = obj.keySet();
					Iterator<String> iterator = keyset.iterator();
					JSONArray templates = new JSONArray();
					while(iterator.hasNext()) {
						String key = iterator.next();
						templates.add(key);
					}
					result.put("templates", templates);
				}
			}else {
				// Any other reply shape, such as plain prose, is reported as NO_TEMPLATE.
				result.put("state",DeepseekState.NO_TEMPLATE.getCode());//大模型连输出的格式都不符合异常
			}
			connection.disconnect();
		}catch(Exception e) {
			result.put("state","failed");
			result.put("message",e.getMessage());
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * With only the id key, returns PARSE_RIGHT_WITH_ID. Otherwise, for each other key whose value
	 * is XX, the LabelName of the template parameter with that Name is collected, and the
	 * remaining keys are joined as key=value; pairs. Any collected label gives PARAMS_INSUFF with
	 * labels; none gives PARSE_RIGHT_WITH_ID_PARAM with paramDesc. Example:
	 * {"id":3,"a":"1","b":"XX"} gives b's LabelName.
	 */
	public JSONObject parseAnswers(String jsonStr,String celPath) {
		JSONObject res = new JSONObject();
		// OrderedField keeps keys in reply order, so paramDesc and labels follow the model's
		// order.
		JSONObject json = JSONObject.parseObject(jsonStr,Feature.OrderedField);
		JSONArray labelArray = new JSONArray();
		String paramDesc = "";
		int id = json.getIntValue("id");
		// getIntValue reads a missing or null id as 0.
		Template template = templateService.load(id);
		String templateName = template.getName();
		JSONObject paramObject = RuleGenerator.parseParamsByFile(celPath, templateName);
		if(json.size()!=1) {
			Set<String> keyset = json.keySet();
			Iterator<String> iterator = keyset.iterator();
			while(iterator.hasNext()) {
				String key = iterator.next();
				if(!key.equals("id")) {
					String paramValue = json.getString(key);
					if("XX".equals(paramValue)) {
						// A key whose Name is not among the template's parameters adds no label,
						// so an unknown XX key can still end in PARSE_RIGHT_WITH_ID_PARAM.
						JSONArray paramArray = paramObject.getJSONArray(templateName);
						for(int i=0;i<paramArray.size();i++) {
							JSONObject paramObj = paramArray.getJSONObject(i);
							String labelName = paramObj.getString("LabelName");
							String paramName = paramObj.getString("Name");
							if(paramName.equals(key)) {
								labelArray.add(labelName);
							}
						}
					}else {
						// For example, a=1 then c=2 give paramDesc "a=1;c=2;" with a trailing
						// semicolon.
						paramDesc+=key+"="+paramValue+";";
					}
				}else {
					res.put("id", id);
				}
			}
			//参数都对 直接开始生成
			if(labelArray.size()==0) {
				res.put("state", DeepseekState.PARSE_RIGHT_WITH_ID_PARAM.getCode());
				res.put("paramDesc", paramDesc);
			}else {//有参数于文档不一致
				res.put("state", DeepseekState.PARAMS_INSUFF.getCode());
				res.put("labels", labelArray);
			}
		}else {//没参数 直接开始生成
			res.put("state", DeepseekState.PARSE_RIGHT_WITH_ID.getCode());
			res.put("id", id);
		}
		return res;
	}
	
	/**
	 * Builds a follow-up prompt that tells the model to replace parameter keys with the user's
	 * comma-separated answers. The first key of param is skipped, since only i != 0 writes a
	 * clause, so in the first two branches key number k pairs with answers[k-1].
	 */
	public String processQAP(String answer,String param) {
		String questionStr = "基于上次返回的结果,将结果的";
		// Full-width commas are converted to ASCII commas first, so the full-width split in the
		// else branch finds none and keeps the whole string as one answer.
		String result = answer.replace("，", ",");
		String[] answers;
		if(result.contains(",")) {
			answers = result.split(",");
		}else {
			answers = result.split("，");
		}
		JSONObject paramObj = JSONObject.parseObject(param,Feature.OrderedField);
		int i=0;
		//大模型识别的 关键字数量 和 需要的表单参数数量 匹配
		if(answers.length==paramObj.size()-1) {
			Set<String> keyset = paramObj.keySet();
			Iterator<String> iterator = keyset.iterator();
			while(iterator.hasNext()) {
				String key = iterator.next();
				if(i!=0) {
					if(i==paramObj.size()-1) {
						questionStr+=key+"替换为"+answers[i-1];
					}else {
						questionStr+=key+"替换为"+answers[i-1]+",";
					}
				}
				i++;
			}
		}else if(answers.length>paramObj.size()-1){//大模型识别的 关键字数量>需要的表单参数数量
			Set<String> keyset = paramObj.keySet();
			Iterator<String> iterator = keyset.iterator();
			while(iterator.hasNext()) {
				String key = iterator.next();
				if(i!=0) {
					if(i==paramObj.size()-1) {
						questionStr+=key+"替换为"+answers[i-1];
					}else {
						questionStr+=key+"替换为"+answers[i-1]+",";
					}
				}
				i++;
			}
		}else {//大模型识别的 关键字数量<需要的表单参数数量（大模型漏解析了参数）
			Set<String> keyset = paramObj.keySet();
			Iterator<String> iterator = keyset.iterator();
			int flag = answers.length;
			while(iterator.hasNext()) {
				String key = iterator.next();
				String value = paramObj.getString(key);
				if(i!=0&&flag!=0) {
					if(i==paramObj.size()-1) {
						if(value.equals("XX")) {
							questionStr+=key+"替换为"+answers[answers.length-flag];
							flag--;
						}
					}else {
						if(value.equals("XX")) {
							questionStr+=key+"替换为"+answers[answers.length-flag]+",";
							flag--;
						}
						
					}
				}
				i++;
			}
		}
		//检查是否逗号结尾，有则去除逗号
		if(questionStr.endsWith(",")) {
			questionStr = questionStr.substring(0,questionStr.length()-1);
		}
		return questionStr;
	}
	
	/**
	 * Returns true as soon as any substring of source of length two or more appears in target,
	 * trying shorter lengths first; a source shorter than two characters always gives false.
	 */
	public boolean checkAdjacentSubstrings(String source, String target) {
		boolean flag = false;
	    for (int len = 2; len <= source.length(); len++) {
	        for (int i = 0; i <= source.length() - len; i++) {
	            String substring = source.substring(i, i + len);
	            flag = target.contains(substring);
	            if(flag) return flag;
	        }
	    }
	    return flag;
	}
}
