/*
 * Serves the /task HTTP endpoints that manage timed task configs and database sync tasks for one
 * company, chosen by the ef_companyId request parameter. Most handlers read request parameters,
 * call a service, and answer with a JSON object whose "state" is "success" or "failed". Handlers
 * that change scheduling branch on the servlet context attribute "main". When it equals "1" the
 * shared Quartz scheduler is updated directly, with task configs keyed by their name and sync
 * tasks by "syn" plus id; otherwise taskConfigService.changeTaskFlag("1") is called. executeQuery
 * copies rows between two JDBC databases by filling @{paramN} placeholders, and each run is
 * recorded through sysSynLogService.
 */
package com.solronor.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solronor.common.Message;
import com.solronor.entity.Role;
import com.solronor.entity.SysSynLog;
import com.solronor.entity.SysSynTask;
import com.solronor.entity.TaskConfig;
import com.solronor.entity.Template;
import com.solronor.entity.TemplateType;
import com.solronor.entity.User;
import com.solronor.scheduling.SynJobService;
import com.solronor.scheduling.TaskJobService;
import com.solronor.service.IRoleService;
import com.solronor.service.ISysSynLogService;
import com.solronor.service.ISysSynTaskService;
import com.solronor.service.ITaskConfigService;
import com.solronor.service.ITemplateService;
import com.solronor.service.ITemplateTypeService;
import com.solronor.service.IUserService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
* 功能：定时任务Controller<br>
* 详情： 操作定时任务<br>
*/
@RequestMapping(value = {"/task"})
@Controller
public class TaskConfigController {

	// Quartz scheduler shared by every handler that adds or removes jobs; each of those calls sits
	// inside a branch where the "main" context attribute equals "1".
	@Autowired
	private Scheduler scheduler;

	private static final Logger logger = LoggerFactory.getLogger(TaskConfigController.class);

	@Autowired
	private ITaskConfigService taskConfigService;

	@Autowired
	private ITemplateTypeService templateTypeService;

	@Autowired
	private ITemplateService templateService;

	@Autowired
	private IRoleService roleService;

	@Autowired
	private IUserService userService;

	@Autowired
	private ISysSynTaskService sysSynTaskService;

	@Autowired
	private ISysSynLogService sysSynLogService;

	/**
	 * 功能说明：获取连接<br>
	 * 详细说明：<br>
	 * @param request
	 * @return
	 */
	@ResponseBody
	@RequestMapping(path = { "/getConn" }, method = { RequestMethod.GET })
	public Object getConn(HttpServletRequest request) {
		// The answer is state "success" with the parsed "conns" array, or state "failed" with a
		// message. Any exception, including a missing or non-numeric ef_companyId, lands in the
		// catch below.
		JSONObject result = new JSONObject();
		try {
			int companyId = Integer.parseInt(request.getParameter("ef_companyId"));
        	//读取/conn/{companyId}/conn.json 数据源链接文件
			String classesPath = StringUtils.uriDecode(getClass().getClassLoader().getResource("").getPath(), StandardCharsets.UTF_8);
        	String fileName = "conn.json";
        	File file = new File(classesPath+File.separator+"conn"+File.separator+companyId+File.separator+fileName);
        	if(!file.exists()) {
        		//文件不存在
        		result.put("state", "failed");
        		result.put("message", "链接文件不存在");
        	}else {
        		//读取该文件
        		String json = FileUtils.readFileToString(file, "UTF-8");
        		result.put("state", "success");
        		// Text that fastjson cannot parse as an array throws here, and the catch turns
        		// that into a failed answer with the exception text.
        		result.put("conns", JSONArray.parseArray(json));
        	}
		}catch (Exception e) {
			result.put("state", "failed");
			result.put("message", "获取链接文件失败,失败原因:"+e.getMessage());
		}
		return result;
	}

	// Deletes a timed task config by id and answers with a Message whose code is 1 on success, or
	// 0 with the exception text on failure.
	@ResponseBody
	@RequestMapping(path = { "/del" }, method = { RequestMethod.POST }, produces = "application/json;charset=UTF-8")
	public Message remove(HttpServletRequest request,Integer id) {
		try {
			// Only the exact value "1" takes the scheduler branch; a null attribute or any other
			// value falls to the flag branch.
			String main = (String) request.getSession().getServletContext().getAttribute("main");
			if(main != null && main.equals("1")) {
				// 查询定时任务信息
				Map map = this.taskConfigService.load(id);
				// The config name is the Quartz job and trigger key, so it is read before the row
				// goes. removeJob also runs before remove, so an exception from the scheduler
				// leaves the database row in place.
				TaskConfig config = (TaskConfig)map.get("task");
				JobKey jobKey = JobKey.jobKey(config.getName());
				TriggerKey triggerKey = TriggerKey.triggerKey(config.getName());
				TaskJobService.removeJob(jobKey, triggerKey, scheduler);
				this.taskConfigService.remove(id);
			}else {
				//删除实体
				this.taskConfigService.remove(id);
				//更改所有任务为修改状态
				this.taskConfigService.changeTaskFlag("1");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return new Message(0, "操作失败,失败原因:"+e.getMessage());
		}
		return new Message(1, "删除成功");
	}

	/**
	 * 功能说明：获取定时任务配置信息，可按模板名称筛选<br>
	 * 详细说明：获取定时任务配置信息接口，得到的是一个json：角色列表、用户列表、模板列表<br>
	 * @param request
	 */
	@ResponseBody
	@RequestMapping(path = { "/getConfigInfo2" }, method = { RequestMethod.POST }, produces = "application/json;charset=UTF-8")
	public Object getConfigInfo2(HttpServletRequest request) {
		// Builds the same roles, users and template tree answer as getConfigInfo, but narrows
		// templates by a "tempname" substring when that parameter is present and non-empty.
		JSONObject result = new JSONObject();
		try {
			// tempname stays "" when the parameter is absent or empty, and that empty value
			// selects the unfiltered queries below.
			String tempname = "";
			if(request.getParameter("tempname")!=null && !request.getParameter("tempname").equals("")) {
				tempname = request.getParameter("tempname");
			}
			int companyId = Integer.parseInt(request.getParameter("ef_companyId"));
			//查询所有角色
			List<Role> roles = roleService.queryAll(companyId);
			//查询所有用户
			List<User> user = userService.queryAll(companyId);
			JSONArray tree = new JSONArray();
			//得到对应公司的设计管理员用户
			List<User> designAdminUser = userService.getDesignAdminUserByCompanyId(companyId);
			//得到对应公司的用户列表
			List<User> designUsers = userService.getDesignUsersByCompanyId(companyId);
			// Only the first design admin user's templates go at the top level of the tree; with
			// no admin user the tree holds only the per-user branches.
			if(designAdminUser.size()>0) {
				int designUserId = designAdminUser.get(0).getId();
				List<Template> rootTemplates = new ArrayList<>();
				if(tempname.equals("")){
					rootTemplates = templateService.getRootTemplatesByUserId(designUserId);
				}else {
					Map<String ,Object> param = new HashMap<>();
					param.put("userId", designUserId);
					// The name is wrapped in % wildcards, so tempname "rep" is passed as "%rep%".
					param.put("name", "%"+tempname+"%");
					rootTemplates = templateService.getRootTemplatesByUserIdAndName(param);
				}
				// Root templates become leaf nodes with only id and name, placed ahead of the
				// nested type nodes added after this loop.
				for(int i=0;i<rootTemplates.size();i++) {
					Template template = rootTemplates.get(i);
					JSONObject object = new JSONObject();
					object.put("id", template.getId());
					object.put("name", template.getName());
					tree.add(object);
				}
				JSONArray sonArray = new JSONArray();
				if(tempname.equals("")) {
					sonArray = sortTemplateTypes(0,designUserId);
				}else {
					sonArray = sortTemplateTypes(0,designUserId,tempname);
				}
				tree.addAll(sonArray);
			}
			// Each design user becomes one node with id, name and a "children" array: that user's
			// root templates first, then the user's type tree.
			for(int i=0;i<designUsers.size();i++) {
				//子分支
				JSONArray userTree = new JSONArray();
				User designUser = designUsers.get(i);
				int designUserId = designUser.getId();
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("id", designUserId);
				jsonObject.put("name", designUser.getName());
				//得到该用户下面的根模板节点
				List<Template> userRootTemplates = templateService.getRootTemplatesByUserId(designUserId);
				for(int j=0;j<userRootTemplates.size();j++) {
					Template template = userRootTemplates.get(j);
					JSONObject object = new JSONObject();
					object.put("id", template.getId());
					object.put("name", template.getName());
					userTree.add(object);
				}
				JSONArray userSonArray = new JSONArray();
				if(tempname.equals("")) {
					userSonArray = sortTemplateTypes(0,designUserId);
				}else {
					userSonArray = sortTemplateTypes(0,designUserId,tempname);
				}
				userTree.addAll(userSonArray);
				jsonObject.put("children", userTree);
				tree.add(jsonObject);
			}
			// Full user and role lists are returned next to the tree. On an exception only state
			// "failed" is set, with no message.
			result.put("state", "success");
			result.put("user", user);
			result.put("role", roles);
			result.put("template", tree);
		}catch (Exception e) {
			result.put("state", "failed");
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 功能说明：获取定时任务配置信息<br>
	 * 详细说明：获取定时任务配置信息接口，得到的是一个json：角色列表、用户列表、模板列表<br>
	 * @param request
	 */
	@ResponseBody
	@RequestMapping(path = { "/getConfigInfo" }, method = { RequestMethod.POST }, produces = "application/json;charset=UTF-8")
	public Object getConfigInfo(HttpServletRequest request) {
		// The tree holds the first design admin user's root templates and type hierarchy at the
		// top level, then one node per design user that wraps that user's own templates and types.
		JSONObject result = new JSONObject();
		try {
			int companyId = Integer.parseInt(request.getParameter("ef_companyId"));
			//查询所有角色
			List<Role> roles = roleService.queryAll(companyId);
			//查询所有用户
			List<User> user = userService.queryAll(companyId);
			JSONArray tree = new JSONArray();
			//得到对应公司的设计管理员用户
			List<User> designAdminUser = userService.getDesignAdminUserByCompanyId(companyId);
			//得到对应公司的用户列表
			List<User> designUsers = userService.getDesignUsersByCompanyId(companyId);
			if(designAdminUser.size()>0) {
				int designUserId = designAdminUser.get(0).getId();
				List<Template> rootTemplates = templateService.getRootTemplatesByUserId(designUserId);
				for(int i=0;i<rootTemplates.size();i++) {
					Template template = rootTemplates.get(i);
					JSONObject object = new JSONObject();
					object.put("id", template.getId());
					object.put("name", template.getName());
					tree.add(object);
				}
				JSONArray sonArray = sortTemplateTypes(0,designUserId);
				tree.addAll(sonArray);
			}
			for(int i=0;i<designUsers.size();i++) {
				//子分支
				JSONArray userTree = new JSONArray();
				User designUser = designUsers.get(i);
				int designUserId = designUser.getId();
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("id", designUserId);
				jsonObject.put("name", designUser.getName());
				//得到该用户下面的根模板节点
				List<Template> userRootTemplates = templateService.getRootTemplatesByUserId(designUserId);
				for(int j=0;j<userRootTemplates.size();j++) {
					Template template = userRootTemplates.get(j);
					JSONObject object = new JSONObject();
					object.put("id", template.getId());
					object.put("name", template.getName());
					userTree.add(object);
				}
				JSONArray userSonArray = sortTemplateTypes(0,designUserId);
				userTree.addAll(userSonArray);
				jsonObject.put("children", userTree);
				tree.add(jsonObject);
			}
			result.put("state", "success");
			result.put("user", user);
			result.put("role", roles);
			result.put("template", tree);
		}catch (Exception e) {
			result.put("state", "failed");
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 功能说明：递归获取templateTypes列表<br>
	 * 详细说明：<br>
	 * @return
	 */
	public JSONArray sortTemplateTypes(int pId,int userId){
		JSONArray result = new JSONArray();
		//查询当前级别类别
		Map<String,Object> params = new HashMap<>();
		params.put("pId", pId);
		params.put("userId", userId);
		// queryByOrder receives the keys "pId" and "userId". Every returned type yields a node,
		// even one with no templates and no sub-types.
		List<TemplateType> types = templateTypeService.queryByOrder(params);
		for(int i=0;i<types.size();i++) {
			TemplateType type = types.get(i);
			JSONObject obj = new JSONObject();
			obj.put("id", type.getId());
			obj.put("name", type.getName());
			JSONArray children = new JSONArray();
			//查询该类别对应的所有模板
			List<Template> templates = templateService.getTemplateByTypeId(type.getId());
			for(int j=0;j<templates.size();j++) {
				Template template = templates.get(j);
				JSONObject object = new JSONObject();
				object.put("id", template.getId());
				object.put("name", template.getName());
				children.add(object);
			}
			//递归加入子类别
			children.addAll(sortTemplateTypes(type.getId(),userId));
			obj.put("children", children);
			result.add(obj);
		}
		return result;
	}

	/**
	 * 功能说明：递归获取templateTypes列表<br>
	 * 详细说明：<br>
	 * @return
	 */
	public JSONArray sortTemplateTypes(int pId,int userId,String searchname){
		JSONArray result = new JSONArray();
		//查询当前级别类别
		Map<String,Object> params = new HashMap<>();
		params.put("pId", pId);
		params.put("userId", userId);
		List<TemplateType> types = templateTypeService.queryByOrder(params);
		for(int i=0;i<types.size();i++) {
			TemplateType type = types.get(i);
			JSONObject obj = new JSONObject();
			obj.put("id", type.getId());
			obj.put("name", type.getName());
			JSONArray children = new JSONArray();
			//查询该类别对应的所有模板
			List<Template> templates = new ArrayList<>();
			// A null searchname or the exact text "Template" takes the unfiltered query. Any other
			// value is passed as "%value%" together with the type id.
			if(searchname == null || searchname.equals("Template")) {
				templates = templateService.getTemplateByTypeId(type.getId());
			}else {
				Map<String,Object> param = new HashMap<>();
				param.put("id", type.getId());
				param.put("name","%"+searchname+"%");
				templates = templateService.getTemplateByTypeIdAndName(param);
			}
			for(int j=0;j<templates.size();j++) {
				Template template = templates.get(j);
				JSONObject object = new JSONObject();
				object.put("id", template.getId());
				object.put("name", template.getName());
				children.add(object);
			}
			//递归加入子类别
			children.addAll(sortTemplateTypes(type.getId(),userId,searchname));
			obj.put("children", children);
			result.add(obj);
		}
		return result;
	}

	/**
	 * 功能说明：重启当前公司的所有定时任务<br>
	 * 详细说明：<br>
	 * @param request
	 * @return
	 */
	@ResponseBody
	@RequestMapping(path = { "/restart" }, method = { RequestMethod.GET }, produces = "application/json;charset=UTF-8")
	public Object restart(HttpServletRequest request) {
		// Re-registers every timed task config of the company with the scheduler. Each job is
		// removed by config name and added again from the stored config. When "main" is not "1"
		// nothing is touched and success is still returned.
		JSONObject result = new JSONObject();
		try {
			String main = (String) request.getServletContext().getAttribute("main");
			int companyId = Integer.parseInt(request.getParameter("ef_companyId"));
			if(main != null && main.equals("1")) {
				//先移除再重新添加每个定时任务
				List<TaskConfig> configs = this.taskConfigService.queryByCompanyId(companyId);
				// An exception on one config ends the loop: earlier configs are already re-added
				// and later ones stay as they were, and the catch reports the failure.
				for (TaskConfig config : configs) {
					JobKey jobKey = JobKey.jobKey(config.getName());
					TriggerKey triggerKey = TriggerKey.triggerKey(config.getName());
					TaskJobService.removeJob(jobKey, triggerKey, scheduler);
					TaskJobService.addJob(config, scheduler);
				}
				result.put("state", "success");
				result.put("message","操作成功");
			}else {
				result.put("state", "success");
				result.put("message","操作成功");
			}
		}catch (Exception e) {
			result.put("state", "failed");
			result.put("message", "操作失败,失败原因:"+e.getMessage());
		}
		return result;
	}

	/**
	 * 功能说明：显示所有定时任务<br>
	 * 详细说明：<br>
	 * @param request
	 * @return
	 */
	@ResponseBody
	@RequestMapping(path = { "/listTaskConifg" }, method = { RequestMethod.GET }, produces = "application/json;charset=UTF-8")
	public Object listTaskConifg(HttpServletRequest request) {
		// The answer carries code, msg, count and data alongside state. code stays 0 even on
		// failure, so a client must check state or msg to tell the cases apart.
		JSONObject result = new JSONObject();
		try {
			int companyId = Integer.parseInt(request.getParameter("ef_companyId"));
			//查询所有的定时任务
			List<TaskConfig> configs = this.taskConfigService.queryByCompanyId(companyId);
			result.put("code", 0);
			result.put("msg", "success");
			result.put("count", configs.size());
			result.put("state", "success");
			result.put("data", configs);
		}catch (Exception e) {
			result.put("code", 0);
			result.put("msg", "error");
			result.put("count", 0);
			result.put("data", null);
			result.put("state", "failed");
			result.put("message", "获取数据失败,失败原因:"+e.getMessage());
		}
		return result;
	}

	/**
	 * 功能说明：保存定时任务<br>
	 * 详细说明：<br>
	 * @param request
	 * @return
	 */
	@ResponseBody
	@RequestMapping(path = { "/add" }, method = { RequestMethod.POST }, produces = "application/json;charset=UTF-8")
	public Object save(TaskConfig tc,
			@RequestParam(name = "tpls", required = true) String tpls,
			HttpServletRequest request) {
		JSONObject result = new JSONObject();
		try {
			//查询该名称是否可用
			int companyId = Integer.parseInt(request.getParameter("ef_companyId"));
			tc.setCompanyId(companyId);
			int count = this.taskConfigService.query(tc);
			if(count >0) {
				//同名定时任务已经存在
				result.put("state", "failed");
				result.put("message","存在同名的定时任务");
			}else {
				//新增时id为0
				if(tc.getId() == 0) {
					this.taskConfigService.save(tc,tpls);
				}else {
					this.taskConfigService.modify(tc,tpls);
				}
				//标记定时任务已修改
				this.taskConfigService.changeTaskFlag("1");
				result.put("state", "success");
				result.put("message","操作成功");
			}
		}catch (Exception e) {
			result.put("state", "failed");
			result.put("message", "操作失败,失败原因:"+e.getMessage());
		}
		return result;
	}

	@ResponseBody
	@RequestMapping(path = { "/get/{id}" }, method = { RequestMethod.GET }, produces = "application/json;charset=UTF-8")
	public Map<String,Object> load(@PathVariable("id") Integer id) {
		return this.taskConfigService.load(id);
	}

	/**
	 * 功能说明：保存同步任务<br>
	 * 详细说明：<br>
	 * @param request
	 */
	@ResponseBody
	@RequestMapping(path = { "/saveSynTask" }, method = { RequestMethod.POST }, produces = "application/json;charset=UTF-8")
	public Object saveSynTask(HttpServletRequest request) {

		// Creates or updates a sync task from form fields, checks the name for duplicates within
		// the company, then re-registers or flags its job.
		JSONObject object = new JSONObject();

		String id = request.getParameter("id");

		// This parse sits outside the try, so a missing or non-numeric id propagates out of the
		// handler instead of becoming a failed JSON answer.
		int idN = Integer.parseInt(id);

		String taskName = request.getParameter("taskName");
		String taskDes = request.getParameter("taskDes");
		String sourceName = request.getParameter("sourceName");
		String sourceUrl = request.getParameter("sourceUrl");
		String sourcePass = request.getParameter("sourcePass");
		String sourceUser = request.getParameter("sourceUser");
		String sourceSql = request.getParameter("sourceSql");
		String targetName = request.getParameter("targetName");
		String targetUrl = request.getParameter("targetUrl");
		String targetUser = request.getParameter("targetUser");
		String targetPass = request.getParameter("targetPass");
		String targetSql = request.getParameter("targetSql");
		String targetQuery = request.getParameter("targetQuery");
		String taskSchedule = request.getParameter("taskSchedule");

		// Every field comes straight from a request parameter, so a parameter that is absent is
		// passed to its setter as null.
		SysSynTask sysSynTask = new SysSynTask();
		sysSynTask.setTaskName(taskName);
		sysSynTask.setTaskDes(taskDes);
		sysSynTask.setSourceName(sourceName);
		sysSynTask.setSourceUrl(sourceUrl);
		sysSynTask.setSourceUser(sourceUser);
		sysSynTask.setSourcePass(sourcePass);
		sysSynTask.setSourceSql(sourceSql);
		sysSynTask.setTargetName(targetName);
		sysSynTask.setTargetUrl(targetUrl);
		sysSynTask.setTargetUser(targetUser);
		sysSynTask.setTargetPass(targetPass);
		sysSynTask.setTargetSql(targetSql);
		sysSynTask.setTargetQuery(targetQuery);
		sysSynTask.setTaskSchedule(taskSchedule);

		try {
			int companyId = Integer.parseInt(request.getParameter("ef_companyId"));
			sysSynTask.setCompanyId(companyId);

			Map<String ,Object> params = new HashMap<>();
			params.put("companyId",companyId);
			List<SysSynTask> sysSynTaskList = sysSynTaskService.listTasksByParam(params);

			// All tasks of the company are scanned. A name clash counts only when the other task
			// has a different id, so saving task 5 under its own name passes, while a new task (id
			// 0) clashes with any existing name.
			if(sysSynTaskList != null && sysSynTaskList.size() >0) {
				for(SysSynTask entity : sysSynTaskList) {
					if(entity.getTaskName().equals(taskName) && entity.getId() != idN) {
						//已存在同名任务
						object.put("state", "failed");
						object.put("message","存在同名的任务名称");

						return object;
					}
				}
			}

			//新增时id为0
			if(idN == 0) {
				sysSynTaskService.saveSynTask(sysSynTask);
			}else {
				// The id is set only for updates; the job key below reads sysSynTask.getId() after
				// the save or update call.
				sysSynTask.setId(idN);
				sysSynTaskService.updateSynTask(sysSynTask);
			}

			String main = (String) request.getSession().getServletContext().getAttribute("main");
			if(main != null && main.equals("1")) {
				//先移除再重新添加同步任务
				JobKey jobKey = JobKey.jobKey("syn"+sysSynTask.getId());
				TriggerKey triggerKey = TriggerKey.triggerKey("syn"+sysSynTask.getId());
				SynJobService.removeJob(jobKey, triggerKey, scheduler);
				SynJobService.addJob(sysSynTask, scheduler);
				object.put("state", "success");
			}else {
				//标记定时任务已修改
				this.taskConfigService.changeTaskFlag("1");
				object.put("state", "success");
			}
		} catch (Exception e) {
			e.printStackTrace();
			object.put("state", "failed");
			object.put("message",e.getMessage());
		}

		return object;
	}

	/**
	 * 功能说明：手动执行查询，对表中数据进行同步<br>
	 * 详细说明：<br>
	 * @param request
	 * @return
	 */
	@ResponseBody
	@RequestMapping(path = { "/executeQuery" }, method = { RequestMethod.POST }, produces = "application/json;charset=UTF-8")
	public Object executeQuery(HttpServletRequest request) {

		// Runs one sync immediately with the form values. Rows from sourceSql on the source
		// database are turned one by one into statements from the targetSql template and run on
		// the target in a single transaction. A log row with the outcome is written for success
		// and for failure.
		JSONObject object = new JSONObject();

		//得到任务id
		String id = request.getParameter("id");

		int idN = Integer.parseInt(id);

		// An unsaved task (id 0) is refused up front; the log rows written below carry this id.
		if(idN == 0) {
			object.put("state", "failed");
			object.put("message","执行失败,请先保存任务。");
			return object;
		}else {
			String taskName = request.getParameter("taskName");
			String taskDes = request.getParameter("taskDes");
			String sourceName = request.getParameter("sourceName");
			String sourceUrl = request.getParameter("sourceUrl");
			String sourcePass = request.getParameter("sourcePass");
			String sourceUser = request.getParameter("sourceUser");
			String sourceSql = request.getParameter("sourceSql");
			String targetName = request.getParameter("targetName");
			String targetUrl = request.getParameter("targetUrl");
			String targetUser = request.getParameter("targetUser");
			String targetPass = request.getParameter("targetPass");
			String targetSql = request.getParameter("targetSql");
			String targetQuery = request.getParameter("targetQuery");
			String taskSchedule = request.getParameter("taskSchedule");

			SysSynTask sysSynTask = new SysSynTask();
			sysSynTask.setTaskName(taskName);
			sysSynTask.setTaskDes(taskDes);
			sysSynTask.setSourceName(sourceName);
			sysSynTask.setSourceUrl(sourceUrl);
			sysSynTask.setSourceUser(sourceUser);
			sysSynTask.setSourcePass(sourcePass);
			sysSynTask.setSourceSql(sourceSql);
			sysSynTask.setTargetName(targetName);
			sysSynTask.setTargetUrl(targetUrl);
			sysSynTask.setTargetUser(targetUser);
			sysSynTask.setTargetPass(targetPass);
			sysSynTask.setTargetSql(targetSql);
			sysSynTask.setTargetQuery(targetQuery);
			sysSynTask.setTaskSchedule(taskSchedule);

			Connection sourceConnection = null;
			Connection targetConnection = null;

			try {
				int companyId = Integer.parseInt(request.getParameter("ef_companyId"));
				sysSynTask.setCompanyId(companyId);

				if(idN == 0) {
					Map<String ,Object> params = new HashMap<>();
					params.put("companyId",companyId);
					List<SysSynTask> sysSynTaskList = sysSynTaskService.listTasksByParam(params);

					if(sysSynTaskList != null && sysSynTaskList.size() >0) {
						for(SysSynTask entity : sysSynTaskList) {
							if(entity.getTaskName().equals(taskName) && entity.getId() != idN) {
								//已存在同名任务
								object.put("state", "failed");
								object.put("message","存在同名的任务名称");

								return object;
							}
						}
					}

					sysSynTaskService.saveSynTask(sysSynTask);
				}

				//加载数据库驱动
				if (sourceUrl.contains("sqlite")) {
					Class.forName("org.sqlite.JDBC");
				} else if (sourceUrl.contains("postgresql")) {
					Class.forName("org.postgresql.Driver");
				} else if (sourceUrl.contains("oracle")) {
					Class.forName("oracle.jdbc.driver.OracleDriver");
				} else if (sourceUrl.contains("mysql")) {
					Class.forName("com.mysql.cj.jdbc.Driver");
				} else if (sourceUrl.contains("sqlserver")) {
					Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
				} else if (sourceUrl.contains("odbc")) {
					Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
				} else if (sourceUrl.contains("Excel")) {
					Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
				} else if (sourceUrl.contains("Access")) {
					Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
				} else if (sourceUrl.contains("db2")) {
					Class.forName("com.ibm.db2.jcc.DB2Driver");
				} else if (sourceUrl.contains("informix")) {
					Class.forName("com.informix.jdbc.IfxDriver");
				} else if (sourceUrl.contains("hive")) {
					Class.forName("org.apache.hive.jdbc.HiveDriver");
				} else if (sourceUrl.contains("sap")) {
					Class.forName("com.sap.db.jdbc.Driver");
				} else if (sourceUrl.contains("ignite")) {
					Class.forName("org.apache.ignite.IgniteJdbcDriver");
				}
				// The target URL gets its own lookup, so source and target can be different
				// database products.
				if (targetUrl.contains("sqlite")) {
					Class.forName("org.sqlite.JDBC");
				} else if (targetUrl.contains("postgresql")) {
					Class.forName("org.postgresql.Driver");
				} else if (targetUrl.contains("oracle")) {
					Class.forName("oracle.jdbc.driver.OracleDriver");
				} else if (targetUrl.contains("mysql")) {
					Class.forName("com.mysql.cj.jdbc.Driver");
				} else if (targetUrl.contains("sqlserver")) {
					Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
				} else if (targetUrl.contains("odbc")) {
					Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
				} else if (targetUrl.contains("Excel")) {
					Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
				} else if (targetUrl.contains("Access")) {
					Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
				} else if (targetUrl.contains("db2")) {
					Class.forName("com.ibm.db2.jcc.DB2Driver");
				} else if (targetUrl.contains("informix")) {
					Class.forName("com.informix.jdbc.IfxDriver");
				} else if (targetUrl.contains("hive")) {
					Class.forName("org.apache.hive.jdbc.HiveDriver");
				} else if (targetUrl.contains("sap")) {
					Class.forName("com.sap.db.jdbc.Driver");
				} else if (targetUrl.contains("ignite")) {
					Class.forName("org.apache.ignite.IgniteJdbcDriver");
				}

				// Both connections are opened before any SQL runs. The finally block closes
				// whichever of them is not null, even when a later step throws.
				sourceConnection = DriverManager.getConnection(sourceUrl, sourceUser, sourcePass);
				targetConnection =  DriverManager.getConnection(targetUrl, targetUser, targetPass);

				PreparedStatement sourceStatement = sourceConnection.prepareStatement(sourceSql);
				ResultSet sourceRs = sourceStatement.executeQuery();
				//取消自动提交
				targetConnection.setAutoCommit(false);
				while(sourceRs.next()){
					//准备targetSql
					targetSql = request.getParameter("targetSql");
					ResultSetMetaData data = sourceRs.getMetaData();
					int count = data.getColumnCount();
					// JDBC columns are 1-based, so i runs from 1 to count and column i fills
					// "@{param" + i + "}". The closing brace keeps @{param1} from matching inside
					// @{param10}. replace swaps every occurrence of a placeholder.
					for(int i=1;i<count+1;i++){
						//按源列类型替换占位符
						String index = "@{param"+i+"}";
						int columnType = data.getColumnType(i);
						// Each value is written into the SQL text as a literal whose form depends
						// on the source column's JDBC type. A SQL NULL becomes the bare word null
						// in every branch.
						switch(columnType) {
							case Types.CHAR:
							case Types.VARCHAR:
							case Types.LONGVARCHAR:
							case Types.NVARCHAR:
							case Types.NCHAR:
							case Types.LONGNVARCHAR:
								String value = sourceRs.getString(i);
								// Text is wrapped in single quotes with inner quotes doubled, so
								// it's becomes 'it''s'.
								targetSql = targetSql.replace(index, value == null ? "null" : "'"+value.replace("'", "''")+"'");
								break;
							case Types.BIT:
							case Types.TINYINT:
							case Types.SMALLINT:
							case Types.INTEGER:
							case Types.BIGINT:
								// getObject is checked first because getLong returns 0 for SQL
								// NULL. A value of 42 is written as 42, and BIT columns land here
								// as a number, not as true or false.
								targetSql = targetSql.replace(index, sourceRs.getObject(i) == null ? "null" : ""+sourceRs.getLong(i)+"");
								break;
							case Types.DOUBLE:
							case Types.NUMERIC:
							case Types.DECIMAL:
							case Types.FLOAT:
							case Types.REAL:
								// Decimal types go through getDouble, so a DECIMAL 1.10 is written
								// as 1.1 and every value is limited to double precision.
								targetSql = targetSql.replace(index, sourceRs.getObject(i) == null ? "null" : ""+sourceRs.getDouble(i)+"");
								break;
							case Types.DATE:
							case Types.TIME:
							case Types.TIMESTAMP:
								String time = sourceRs.getString(i);
								// Date and time values use the driver's getString text inside
								// quotes, so the target must accept that text format.
								targetSql = targetSql.replace(index, time == null ? "null" : "'"+time+"'");
								break;
							case Types.BOOLEAN:
								targetSql = targetSql.replace(index, sourceRs.getObject(i) == null ? "null" : ""+sourceRs.getBoolean(i)+"");
								break;
							default:
								// Any other column type, such as BLOB, aborts the whole run: the
								// catch rolls back statements already sent in this transaction and
								// logs a failure.
								throw new SQLException("不支持的字段类型:"+data.getColumnTypeName(i));
						}
					}
					// A plain Statement fits here because the SQL text differs for each row after
					// substitution; it is closed before the next row.
					Statement statement = targetConnection.createStatement();
					statement.execute(targetSql);
					statement.close();
				}
				// The commit is reached only after every source row produced a statement that ran
				// without an exception.
				targetConnection.commit();//手动提交

				//关闭所有链接
				targetConnection.close();
				sourceRs.close();
				sourceStatement.close();
				sourceConnection.close();

				object.put("state", "success");
				object.put("message","同步成功");

				// The success log row is written only after the commit and the closes succeed. Its
				// time text comes from the server's local clock in yyyy-MM-dd HH:mm:ss form.
				SysSynLog sysSynLog = new SysSynLog();
				sysSynLog.setTaskId(idN);
				sysSynLog.setTaskName(taskName);
				sysSynLog.setExecuteTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				sysSynLog.setOperationType("手动执行");
				sysSynLog.setResult("成功");
				sysSynLogService.saveSynLog(sysSynLog);

			} catch (Exception e) {
				//有错要回滚
				try {
					// Rolling back undoes the target statements already run in the open
					// transaction. An error here is only printed, and the failure message still
					// reports the original exception.
					targetConnection.rollback();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
				object.put("state", "failed");
				object.put("message","同步失败,失败原因:"+e.getMessage());

				// The failure log mirrors the success entry, with result "失败" and an error text
				// built from e.getMessage().
				SysSynLog sysSynLog = new SysSynLog();
				sysSynLog.setTaskId(idN);
				sysSynLog.setTaskName(taskName);
				sysSynLog.setExecuteTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				sysSynLog.setOperationType("手动执行");
				sysSynLog.setResult("失败");
				sysSynLog.setErrorMessage(e.getMessage());
				sysSynLog.setErrorMessage("同步失败,失败原因:"+e.getMessage());
				sysSynLogService.saveSynLog(sysSynLog);

			} finally {
				//出错时也关闭链接
				try {
					// On the success path these connections were already closed above. The null
					// checks cover a failure before a connection was opened.
					if (sourceConnection != null) {
						sourceConnection.close();
					}
					if (targetConnection != null) {
						targetConnection.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return object;
	}

	/**
	 * 功能说明：删除同步任务<br>
	 * 详细说明：<br>
	 * @param request
	 * @return
	 */
	@ResponseBody
	@RequestMapping(path = { "/deleteSynTask" }, method = { RequestMethod.POST }, produces = "application/json;charset=UTF-8")
	public Object deleteSynTask(HttpServletRequest request) {
		// Deletes a sync task by id. In "main" mode the job keyed "syn" plus id is then removed
		// from the scheduler; otherwise changeTaskFlag("1") is called.
		JSONObject object = new JSONObject();
		String id = request.getParameter("id");
		// Both the parse and the "main" lookup sit outside the try, so a missing or non-numeric id
		// propagates out of the handler.
		int idN = Integer.parseInt(id);
		String main = (String) request.getSession().getServletContext().getAttribute("main");
		try {
			if(main != null && main.equals("1")) {
				this.sysSynTaskService.deleteSynTaskById(idN);
				JobKey jobKey = JobKey.jobKey("syn"+idN);
				TriggerKey triggerKey = TriggerKey.triggerKey("syn"+idN);
				TaskJobService.removeJob(jobKey, triggerKey, scheduler);
			}else {
				this.sysSynTaskService.deleteSynTaskById(idN);
				//标记定时任务已修改
				this.taskConfigService.changeTaskFlag("1");
			}
			object.put("state", "success");
			object.put("message","删除成功");
		} catch (Exception e) {
			object.put("state", "failed");
			object.put("message",e.getMessage());
		}
		return object;
	}

	/**
	 * 功能说明：显示所有同步任务<br>
	 * 详细说明：分页<br>
	 * @param request
	 * @return
	 */
	@ResponseBody
	@RequestMapping(path = { "/listSynTasks" }, method = { RequestMethod.GET }, produces = "application/json;charset=UTF-8")
	public Object listSynTasks(HttpServletRequest request) throws Exception {
		// Pages the company's sync tasks. startNum is the row offset limit*(page-1), so limit 10
		// and page 3 give 20. A missing or non-numeric limit or page ends in the catch, which
		// answers code 1.
		JSONObject result = new JSONObject();
		try {
			int companyId = Integer.parseInt(request.getParameter("ef_companyId"));
			String limit = request.getParameter("limit");
			String page = request.getParameter("page");
			String name = request.getParameter("name");

			Map<String ,Object> params = new HashMap<>();
			int startNum = Integer.parseInt(limit)*(Integer.parseInt(page)-1);
			params.put("startNum", startNum);
			params.put("limit", Integer.parseInt(limit));
			// name is added whenever the parameter is present, including when it is an empty
			// string.
			if(name != null) {
				params.put("name", name);
			}
			params.put("companyId",companyId);

			// countSynTasks receives only the company id, so a "name" filter narrows data but not
			// count or total.
			int totalSize = sysSynTaskService.countSynTasks(companyId);
			List<SysSynTask> data = sysSynTaskService.listTasksByParam(params);

			JSONArray dataArray = new JSONArray();

			// The entities are copied into a JSONArray that becomes the "data" list.
			for(SysSynTask sysSynTask : data) {
				dataArray.add(sysSynTask);
			}

			result.put("code", 0);
			result.put("msg", "success");
			result.put("count", totalSize);
			result.put("state", "success");
			result.put("total", totalSize);
			result.put("data", dataArray);
		}catch (Exception e) {
			result.put("code", 1);
			result.put("msg", "error");
			result.put("count", 0);
			result.put("data", null);
			result.put("state", "failed");
			result.put("message", "获取同步数据失败,失败原因:"+e.getMessage());
		}
		return result;
	}

	/**
	 * 功能说明：显示所有同步任务日志<br>
	 * 详细说明：分页<br>
	 * @param request
	 * @return
	 */
	@ResponseBody
	@RequestMapping(path = { "/listSynLogs" }, method = { RequestMethod.GET }, produces = "application/json;charset=UTF-8")
	public Object listSynLogs(HttpServletRequest request) throws Exception {
		// Pages sync logs with optional filters, each added only when non-empty. The same params
		// map feeds both countSynLogs2 and listLogsByParam, so count and total follow the filters.
		JSONObject result = new JSONObject();
		try {
			int companyId = Integer.parseInt(request.getParameter("ef_companyId"));
			String limit = request.getParameter("limit");
			String page = request.getParameter("page");
			String taskName = request.getParameter("taskName");
			String operationType = request.getParameter("operationType");
			String rt = request.getParameter("result");
			String start = request.getParameter("start");
			String end = request.getParameter("end");

			Map<String ,Object> params = new HashMap<>();
			int startNum = Integer.parseInt(limit)*(Integer.parseInt(page)-1);
			params.put("startNum", startNum);
			params.put("limit", Integer.parseInt(limit));
			params.put("companyId",companyId);
			if(taskName != null && !"".equals(taskName)) {
				params.put("taskName", taskName);
			}
			if(operationType != null && !"".equals(operationType)) {
				params.put("operationType", operationType);
			}
			if(rt != null && !"".equals(rt)) {
				params.put("result", rt);
			}
			if(start != null && !"".equals(start)) {
				// Day strings become time bounds: start gets " 00:00:01" appended and end gets "
				// 23:59:59", so the same day used for both bounds covers that day.
				params.put("start",start+" 00:00:01");
			}
			if(end != null && !"".equals(end)) {
				params.put("end",end+" 23:59:59");
			}

			//得到满足条件的全部记录
			int totalSize = sysSynLogService.countSynLogs2(params);
			List<SysSynLog> data = sysSynLogService.listLogsByParam(params);

			JSONArray dataArray = new JSONArray();

			for(SysSynLog sysSynLog : data) {
				dataArray.add(sysSynLog);
			}

			result.put("code", 0);
			result.put("msg", "success");
			result.put("count", totalSize);
			result.put("state", "success");
			result.put("total", totalSize);
			result.put("data", dataArray);
		}catch (Exception e) {
			// code stays 0 on failure here, while listSynTasks answers 1.
			result.put("code", 0);
			result.put("msg", "error");
			result.put("count", 0);
			result.put("data", null);
			result.put("state", "failed");
			result.put("message", "获取同步数据失败,失败原因:"+e.getMessage());
		}
		return result;
	}

	/**
	 * 功能说明：根据id获取同步任务<br>
	 * 详细说明：<br>
	 * @param request
	 * @return
	 */
	@ResponseBody
	@RequestMapping(path = { "/getSynTaskById" }, method = { RequestMethod.GET }, produces = "application/json;charset=UTF-8")
	public Object getSynTaskById(HttpServletRequest request) throws Exception {

		// Returns a sync task together with the connection list from the conn.json file that
		// getConn also reads. These parses sit outside any try, and the handler declares throws
		// Exception, so bad values propagate to the caller.
		int companyId = Integer.parseInt(request.getParameter("ef_companyId"));

		//读取/conn/{companyId}/conn.json 数据源链接文件
		String classesPath = StringUtils.uriDecode(getClass().getClassLoader().getResource("").getPath(), StandardCharsets.UTF_8);
    	String fileName = "conn.json";
    	File file = new File(classesPath+File.separator+"conn"+File.separator+companyId+File.separator+fileName);
    	String json = null;
    	// A missing file, or an IOException while reading it, leaves json as null and the answer
    	// is still built.
    	if(file.exists()) {
    		//读取该文件
    		try {
				json = FileUtils.readFileToString(file, "UTF-8");
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}

		JSONObject object = new JSONObject();
		String id = request.getParameter("id");
		int idN = Integer.parseInt(id);
		// For id 0 only the connections are returned, with no "data" entry.
		if(idN == 0) {
			object.put("state", "success");
			object.put("conns",JSONArray.parseArray(json));
		}else {
			List<SysSynTask> data = sysSynTaskService.getSynTaskById(idN);
			// An unknown id answers state "failed" without connections; otherwise the first match
			// is returned as "data".
			if(data.size() == 0){
				object.put("state", "failed");
			}else {
				object.put("state", "success");
				object.put("data", data.get(0));
				object.put("conns",JSONArray.parseArray(json));
			}
		}
		return object;
	}

	/**
	 * 功能说明：清空日志<br>
	 * 详细说明：<br>
	 * @param request
	 * @return
	 */
	@ResponseBody
	@RequestMapping(path = { "/clearLogs" }, method = { RequestMethod.GET }, produces = "application/json;charset=UTF-8")
	public Map<String,Object> clearLogs(HttpServletRequest request) {
		// Clears the company's logs through sysSynTaskService.clearLogs. A fastjson JSONObject
		// implements Map, so it fits the declared return type. On failure the answer carries the
		// exception text as message.
		JSONObject result = new JSONObject();
		try {
			int companyId = Integer.parseInt(request.getParameter("ef_companyId"));
			sysSynTaskService.clearLogs(companyId);
			result.put("state", "success");
		} catch (Exception e) {
			result.put("state", "failed");
			result.put("message", e.getMessage());
		}
		return result;
	}
}
