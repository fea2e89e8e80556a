/*
 * Prepares the server once the Spring application has started. The PostConstruct init first copies
 * the injected paths into static fields; the event handler then resolves them through the servlet
 * context, empties the export and preview-cache folders, stores the resolved paths in
 * CacheManager, and initialises the report engine. It then publishes settings, plugin lists,
 * limits and a fresh RSA key pair as servlet context attributes and schedules Quartz jobs, some of
 * them only when localId is 1. Finally it returns interrupted tasks to the waiting state and
 * submits every waiting task to the executor, where processTask exports its template to an xlsx
 * file.
 */
package com.solronor.listener;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solronor.config.ServerConfig;
import com.solronor.core.ReportEngineLibrary;
import com.solronor.entity.SysPrivateKey;
import com.solronor.entity.Task;
import com.solronor.entity.Template;
import com.solronor.entity.User;
import com.solronor.mapper.SysSynTaskMapper;
import com.solronor.mapper.SysTemplateCacheMapper;
import com.solronor.mapper.TaskConfigMapper;
import com.solronor.mapper.TaskMapper;
import com.solronor.scheduling.DeleteJobService;
import com.solronor.scheduling.FrozenJobService;
import com.solronor.scheduling.RestartJobService;
import com.solronor.scheduling.SynJobService;
import com.solronor.scheduling.TaskJobService;
import com.solronor.service.ITemplateService;
import com.solronor.service.IUserService;
import com.solronor.service.impl.SysPrivateServiceImpl;
import com.solronor.service.impl.TaskQueueService;
import com.solronor.util.CacheManager;
import com.solronor.util.PluginUtil;
import com.solronor.util.RsaUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.annotation.PostConstruct;
import javax.servlet.ServletContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.quartz.Scheduler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class ApplicationListenerImpl implements ApplicationListener<ApplicationStartedEvent> {
	/**
	 * One shared engine instance, used both during startup and by export tasks on pool threads.
	 */
	private static final ReportEngineLibrary engine = ReportEngineLibrary.instance;
	@Autowired
	private ServerConfig serverConfig;
	@Value("${config.localId}")
	public int localId;
	@Value("${engine-config.exportProcessTimeout}")
	public int exportProcessTimeout;
	/**
	 * These hold the configured, unresolved paths; onApplicationEvent turns them into real paths
	 * with getRealPath.
	 */
	public static String ENGINE_PATH,EXPORT_PATH,JS_RESOURCE_PATH,CONN_PATH,PLATEFORM_PATH,CEL_PATH,JAR_PATH,DB_PATH,CACHE_PATH;
	@Value("${engine-config.enginePath}")
	public String enginePath;
	@Value("${engine-config.exportPath}")
	public String exportPath;
	@Value("${engine-config.jsResourcePath}")
	public String jsResourcePath;
	@Value("${engine-config.connPath}")
	public String connPath;
	@Value("${engine-config.plateformPath}")
	public String plateformPath;
	@Value("${third.timeOut}")
	public int timeOut;
	@Value("${engine-config.showTestTool}")
	public boolean showTestTool;
	@Value("${System.celPath}")
	public String celPath;
	@Value("${System.jarPath}")
	public String jarPath;
	@Value("${System.dbPath}")
	public String dbPath;
	@Value("${System.cachePath}")
	public String cachePath;
	@Value("${wechat.corpId}")
	public String corpId;
	@Value("${wechat.corpSecret}")
	public String corpSecret;
	@Value("${dingTalk.appKey}")
	public String dingAppKey;
	@Value("${dingTalk.appSecret}")
	public String dingAppSecret;
	@Value("${delSysLogs}")
	public boolean delSysLogs;
	@Autowired
	Scheduler scheduler;
	@Autowired
	TaskConfigMapper taskConfigMapper;
	@Autowired
	SysSynTaskMapper sysSynTaskMapper;
	@Autowired
	SysTemplateCacheMapper sysTemplateCacheMapper;
	@Autowired
	SysPrivateServiceImpl sysPrivateService;
	@Autowired
	TaskMapper taskMapper;
	@Autowired
	private TaskQueueService taskQueueService;
	@Autowired
	private ExecutorService taskExecutor;
	@Autowired
	private ITemplateService templateService;
	@Autowired
	private IUserService userService;
	@Autowired
	private ServletContext sc;
	/**
	 * PostConstruct runs after injection and before the started event, so the static paths are set
	 * by the time they are resolved.
	 */
	@PostConstruct
	private void init(){
		ENGINE_PATH = enginePath;
		EXPORT_PATH = exportPath;
		JS_RESOURCE_PATH = jsResourcePath;
		CONN_PATH = connPath;
		CEL_PATH = celPath;
		PLATEFORM_PATH = plateformPath;
		JAR_PATH = jarPath;
		DB_PATH = dbPath;
		CACHE_PATH = cachePath;
	}

    @Override 
	public void onApplicationEvent(ApplicationStartedEvent event) {
		try { 
			// classPath and enginePath resolve the same path; classPath is also the base for
			// limit.json.
			String classPath = sc.getRealPath(ENGINE_PATH);
			String enginePath = sc.getRealPath(ENGINE_PATH);
			String exportPath = sc.getRealPath(EXPORT_PATH);
			String celPath = sc.getRealPath(CEL_PATH);
			String cachePath = sc.getRealPath(CACHE_PATH);
			String jsResourcePath = JS_RESOURCE_PATH;
			// Converts the configured minutes to milliseconds, e.g. 5 becomes 300000.
			exportProcessTimeout = 1000 * 60 * exportProcessTimeout;
			String connPath = sc.getRealPath(CONN_PATH);
			String jarPath = sc.getRealPath(JAR_PATH);
			sc.setAttribute("jarPath", jarPath);
			String dbPath = sc.getRealPath(DB_PATH);
			String exportDirPath = sc.getRealPath(EXPORT_PATH);
			//文件夹所在项目路径（classpath路径）
			String logPath = classPath +File.separator+"logs";
            // localId 1 marks the main server; the same test later limits some jobs to it.
            if (localId==1){
                sc.setAttribute("main","1");
			}

			File exportDir = new File(exportDirPath);
			// An existing export folder is emptied, and a missing one is created.
			if(exportDir.exists()){
				removeDir(exportDir);
			}else{
				exportDir.mkdir();
			}

            //预览页面临时缓存文件夹
			File cacheDir = new File(cachePath);
    		if(cacheDir.exists()){
    			removeDir(cacheDir);
    			// The stored cache rows are deleted together with the cached files, so no row
    			// refers to a file that is gone.
    			sysTemplateCacheMapper.deleteAll();
				}else{
    			cacheDir.mkdir();
    		}

			/***************初始化引擎参数与缓存*****************/
			CacheManager cache = CacheManager.getInstance();
			// processTask and the chat handler read "classpath", "exportpath" and "celpath" from
			// here.
			cache.putCache("classpath", enginePath);
			cache.putCache("exportpath", exportPath);
			cache.putCache("celpath", celPath);
			cache.putCache("timeOut", exportProcessTimeout);
			cache.putCache("cachepath", cachePath);
			cache.putCache("isUploadDataAllowed", engine.Er_IsUploadDataAllowed(enginePath));//上传数据配置项
			// The cache keeps the plain paths because these values are rewritten only after
			// putCache. The engine gets forward slashes then URL encoding, e.g. "C:\a b" becomes
			// "C:/a b" then "C%3A%2Fa+b".
			enginePath = enginePath.replaceAll("\\\\", "/");
    		enginePath = URLEncoder.encode(enginePath, "UTF-8");
    		exportPath = exportPath.replaceAll("\\\\", "/");
    		exportPath = URLEncoder.encode(exportPath, "UTF-8");
    		jsResourcePath = jsResourcePath.replaceAll("\\\\", "/");
    		jsResourcePath =  URLEncoder.encode(jsResourcePath, "UTF-8");
    		connPath = connPath.replaceAll("\\\\", "/");
    		connPath = URLEncoder.encode(connPath, "UTF-8");
    		engine.Er_InitReportEngine(enginePath, exportPath, jsResourcePath, connPath, enginePath,exportProcessTimeout);
			sc.setAttribute("allowedClientCount", engine.Er_GetAllowedClientCount(enginePath));


			// The same plugin directory is scanned again further down, and that later result
			// replaces the pluginTree and plugin attributes set here.
			initPlugins(jarPath, sc);

			//启动项目,获取第三方设置的过期时间
			sc.setAttribute("timeOut", timeOut);
			//tool配置.
			sc.setAttribute("showTestTool", showTestTool);

			//企业微信corpId
			sc.setAttribute("corpId", corpId);
			//企业微信corpSecret
			sc.setAttribute("corpSecret", corpSecret);
			//钉钉appKey
			sc.setAttribute("dingAppKey", dingAppKey);
			//钉钉appSecret
			sc.setAttribute("dingAppSecret", dingAppSecret);

			//初始化定时任务
			try {
				new DeleteJobService();
				DeleteJobService.initJob(scheduler);
				// FrozenJobService is created through the bean factory so that its fields are
				// injected, while the other job services are built with new.
				event.getApplicationContext().getAutowireCapableBeanFactory().createBean(FrozenJobService.class).initJob();
				//只在主服务器开启的任务
				if (localId==1){
					// Task, sync and restart jobs are scheduled only on the main server.
					TaskJobService taskJobService = new TaskJobService();
					taskJobService.initJob(scheduler,taskConfigMapper);
					SynJobService synJobService = new SynJobService();
					synJobService.initJob(scheduler,sysSynTaskMapper);
					RestartJobService restartJobService = new RestartJobService();
					restartJobService.initJob(scheduler);

				}

			}catch (Exception e){
				// If one job fails to schedule, the jobs after it in this block are skipped, but
				// startup goes on.
				System.out.println("启动定时任务报错:"+e.getMessage());
			}

			List<ServerConfig.Server> servers = serverConfig.getServers();
			// Only the server whose id equals localId sets outerIp and the engine's website name;
			// if none matches, neither is set.
			for(int i=0;i<servers.size();i++){
				ServerConfig.Server server = servers.get(i);
				if(server.getId() == localId){
					sc.setAttribute("outerIp",server.getOuterIp());
					engine.Er_SetWebsiteName(URLEncoder.encode(server.getOuterIp(), "UTF-8"),URLEncoder.encode(server.getIp(), "UTF-8"));
				}
			}
			//创建所有的数据库插件对象
			createDBPlugin(dbPath,sc);
			//项目启动时,获取所有插件jar的信息
			try {
				Map<String,String> plugins = new HashMap<String,String>();
				JSONArray jsonArray = new JSONArray();
				File jarDirectory = new File(jarPath);
				JSONArray result = PluginUtil.getPluginTree(jarDirectory, jsonArray, plugins,sc);
				sc.setAttribute("pluginTree", result);
				sc.setAttribute("plugin", plugins);
			} catch (Exception e) {
				e.printStackTrace();
			}

			//初始化量级的限制
			try {
				// limit.json is read as UTF-8 from the resolved engine path and published under
				// the attribute "sql".
				File sqlFile = new File(classPath + File.separator+ "limit.json");
				FileInputStream fis = new FileInputStream(sqlFile);
				InputStreamReader inputStreamReader = new InputStreamReader(fis,
						"UTF-8");
				BufferedReader in = new BufferedReader(inputStreamReader);
				StringBuffer sb = new StringBuffer();
				String str;
				while ((str = in.readLine()) != null) {
					sb.append(str);
				}
				in.close();
				String jsonText = sb.toString();
				JSONObject sqlObj = JSONObject.parseObject(jsonText);
				sc.setAttribute("sql", sqlObj);
			} catch (Exception e) {
				e.printStackTrace();
			}

			//初始化秘钥
			try {
				// A new key pair is made on every startup. The stored private key for this localId
				// is deleted and saved again with id equal to localId, while the public key is
				// kept only in the servlet context.
				KeyPair keyPair = RsaUtils.getKeyPair();
				String privateKey = new String(Base64.encodeBase64(keyPair.getPrivate().getEncoded()));
				String publicKey = new String(Base64.encodeBase64(keyPair.getPublic().getEncoded()));
				sc.setAttribute("privateKey",privateKey);
				sc.setAttribute("publicKey",publicKey);
				sysPrivateService.del(localId);
				SysPrivateKey sysPrivateKey = new SysPrivateKey();
				sysPrivateKey.setPrivateKey(privateKey);
				sysPrivateKey.setLocalId(localId);
				sysPrivateKey.setId(localId);
				sysPrivateService.save(sysPrivateKey);
			}catch (Exception e){
				e.printStackTrace();
			}

					try {
						String s = classPath + File.separator+ "pyCode" + File.separator+"chatPoint.py";
					}catch (Exception e){
						e.printStackTrace();
					}

		} catch (Exception e) {
		     // A failure in any step of this block skips the remaining steps, but task recovery
		     // below still runs.
		     e.printStackTrace();
		}
		//恢复未完成的任务
		try{
			//启动时，如果数据库中还有未完成的，或者正在执行的，需要重新添加到队列中
			Map<String,Object> param = new HashMap<>();
			// Running tasks are reset to waiting first, so the waiting query below also picks up
			// tasks that were cut off mid-run.
			param.put("taskStatus","执行中");
			List<Task> runningTasks = taskMapper.listByStatus(param);
			for(int i=0;i<runningTasks.size();i++){
				Task task = runningTasks.get(i);
				task.setTaskStatus("等待中");
				taskMapper.updateStatus(task);
			}

			Map<String,Object> waitingParam = new HashMap<>();
			waitingParam.put("taskStatus","等待中");
			List<Task> waitingTasks = taskMapper.listByStatus(waitingParam);
			for(int i=0;i<waitingTasks.size();i++){
				// The task is rebuilt from its stored id, template, params and user; it is
				// declared final so the lambda can capture it.
				final Task task = taskQueueService.RecoverTask(waitingTasks.get(i).getTaskId(),waitingTasks.get(i).getTemplateId(),waitingTasks.get(i).getParams(),waitingTasks.get(i).getUserId(),null);
				//将任务提交到线程池中执行。
				taskExecutor.submit(() -> {
					processTask(task);
				});
			}

		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Exports one task's template to Excel and records the result on the task row, moving it from
	 * running to completed, or to cancelled on any failure.
	 */
	private void processTask(Task task) {
		if ("已取消".equals(task.getTaskStatus())) return; // 已取消的任务不再执行
		// 更新任务状态为执行中
		task.setTaskStatus("执行中");
		taskMapper.updateStatus(task);

		try {
			String params = task.getParams();
			String templateId = task.getTemplateId();
			Integer.parseInt(templateId);
			// A non-numeric templateId throws here and the task is marked cancelled.
			int idNum = Integer.parseInt(templateId);
			Template template = templateService.load(idNum);
			int userId = template.getUserId();
			User user = userService.loadById(userId);
			int companyId = user.getCompanyId();
			String tplDir = CacheManager.getInstance().getCacheDataByKeyStr("celpath");
			// Templates are stored per company and user, e.g. company 3 and user 7 give
			// celpath/3/7.
			String templateDir = tplDir + File.separator + companyId + File.separator + userId;
			String exportDir = CacheManager.getInstance().getCacheDataByKeyStr("exportpath");
			String classDir = CacheManager.getInstance().getCacheDataByKeyStr("classpath").toString();
			// Each company has its own connection file at classDir/conn/companyId/conn.json.
			String connPath = classDir + File.separator + "conn"+File.separator+companyId+File.separator+"conn.json";
			String tpl = "";
			String remoteIp = "";

			// 获取模板文件
			tpl = templateDir + File.separator + URLEncoder.encode(template.getName(), "UTF-8") + ".cel";
			int pathId;
			// 参数为空的情况
			if(params == null) {
				// Null params are passed as an empty string; otherwise they are URL-encoded like
				// the paths.
				pathId = engine.Er_ExportReportXLS(URLEncoder.encode(connPath, "UTF-8"), remoteIp, tpl, "", false, "", false, "", "", "");
			} else {
				pathId = engine.Er_ExportReportXLS(URLEncoder.encode(connPath, "UTF-8"), remoteIp, tpl, URLEncoder.encode(params, "UTF-8"), false, "", false, "", "", "");
			}

			// 导出的excel文件
			File excelFile = new File(exportDir + File.separator + pathId, "exportReport.xlsx");

			// 生成新的excel文件名
			long curTime = System.currentTimeMillis();
			// For example, template "Sales" at time 12345 gives "Sales-12345.xlsx", and the task's
			// pathId becomes "Sales-12345" without the extension.
			String fileName = template.getName() + "-" + curTime + ".xlsx";

			// 复制文件到临时目录
			File destFile = new File(classDir + File.separator + "expTaskTemp" + File.separator + fileName);
			// FileUtils.copyFile creates the expTaskTemp folder if it does not exist.
			FileUtils.copyFile(excelFile,destFile);

			task.setPathId(template.getName() + "-" + curTime);
			task.setTaskStatus("已完成");
			taskMapper.updateStatus(task);
		} catch (Exception e) {
			// Any exception, whether from the engine, a lookup or the copy, leaves the task
			// cancelled without keeping the error.
			task.setTaskStatus("已取消");
			taskMapper.updateStatus(task);
		}
	}



	/**
  	 * 删除目录下的文件及一级子目录(连同子目录中的文件)
  	 */
  	public void removeDir(File parentDir){
  		// listFiles returns null when parentDir is not a directory, so callers must pass an
  		// existing folder. Only one level is emptied; a deeper subfolder keeps its files, and
  		// File.delete then fails without an error.
  		File[] dirs = parentDir.listFiles();
  		for(int i=0;i<dirs.length;i++){
  			File dir = dirs[i];
  			if(dir.isDirectory()){
  				File[] files = dir.listFiles();
  	  			for(int j=0;j<files.length;j++){
  	  				File file = files[j];
  	  				file.delete();
  	  			}
  	  			dir.delete();
  			}else{
  				dir.delete();
  			}

  		}
  	}

  	/**
  	 * 启动时创建所有的数据库插件
  	 * @param dbPath
  	 * @param sc
  	 */
  	public void createDBPlugin(String dbPath,ServletContext sc){
  		try{
  			List<String> plugins = new ArrayList<String>();
  			File jarDirectory = new File(dbPath);
  			// Every file in the folder needs an extension: a name with no dot makes substring
  			// throw, which ends the scan before "db" is set.
  			if(jarDirectory.isDirectory()){
  				File[] files = jarDirectory.listFiles();
  				for(File file:files){
  					String fileName = file.getName();
  					String[] strArray = fileName.split("\\.");
  					int suffixIndex = strArray.length-1;
  					String fileType = strArray[suffixIndex];
  					String name = fileName.substring(0, fileName.lastIndexOf("."));
  					if("jar".equals(fileType)){
  						URL url = file.toURI().toURL();
  						// Each jar gets its own class loader, with the context loader as parent,
  						// so its classes can use the application's classes.
  						URLClassLoader myClassLoader = new URLClassLoader(new URL[] { url },Thread.currentThread().getContextClassLoader());
  						JarFile jar = new JarFile(file); 
  	  					Enumeration<JarEntry> enumFiles = jar.entries(); 
  						while(enumFiles.hasMoreElements()){  
  			                JarEntry entry = enumFiles.nextElement();  
  			                // Manifest and other META-INF entries are never plugin classes.
  			                if(entry.getName().indexOf("META-INF") >=0){
  			                	continue;
  			                }
  			                String classFullName = entry.getName();
  			                // Directory entries and non-class resources are skipped.
  			                if(!classFullName.endsWith(".class")){
  			                	classFullName = classFullName.substring(0, classFullName.length()-1);
  			                	continue;
  			                }
  			                // Strips ".class" and turns path separators into dots, e.g.
  			                // "a/b/Foo.class" becomes "a.b.Foo".
  			                String className = classFullName.substring(0,classFullName.length()-6).replace("/", ".");
  			                String[] nameArr = className.split("\\.");
  			                String trueName = nameArr[nameArr.length-1];
  			                // Only the class whose simple name equals the jar's base name is
  			                // loaded, e.g. Foo.jar yields the class named Foo, stored under the
  			                // attribute "Foo".
  			                if(trueName.equals(name)){
  			                	Class<?> myclass = myClassLoader.loadClass(className);
  			                	sc.setAttribute(name, myclass);
  			                	plugins.add(name);
  			                	continue;
  			                }
  			            } 
  					}
  				}
  			}
  			// The name list is published even when it is empty or the folder is missing.
  			sc.setAttribute("db", plugins);
  		}catch(Exception e){
  			e.printStackTrace();
  		}
  	}

  	/**
	 * 初始化版本的时候初始化自定义接口插件
	 * @param jarPath
	 * @param sc
	 */
	public void initPlugins(String jarPath,ServletContext sc){
		try{
			Map<String,String> plugins = new HashMap<String,String>();
			JSONArray jsonArray = new JSONArray();
			File jarDirectory = new File(jarPath);
			JSONArray result = PluginUtil.getPluginTree(jarDirectory, jsonArray, plugins,sc);
			sc.setAttribute("pluginTree", result);
			sc.setAttribute("plugin", plugins);
			//控件页面(控件类型.jsp)所在文件夹
			CacheManager.getInstance().putCache("pluginHtmlPath", "plugin");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 启动python脚本,不等待其结束
	 * @param pythonFile
	 * @throws Exception
	 */
	public void preLoadPython(String pythonFile) throws Exception {

		System.out.println("初始化python flask");
		// The script is started and left running; its output is never read and the method does not
		// wait for it.
		ProcessBuilder pb = new ProcessBuilder("python", pythonFile);
		pb.redirectErrorStream(true);
		Process process = pb.start();
		System.out.println("初始化结束");

	}
}
