/*
 * Serves the template-folder tree and folder edits as JSON endpoints that reply with a "state"
 * field of "success" or "failed". The tree endpoints load a user's folders, renumber their
 * order_num values per parent if any of them is 0, and save them back. They then build the tree
 * through sortTemplateTypes, which queries each level by parent ID and recurses into every child.
 * The company tree has the first design admin as root, with that admin's folders followed by one
 * subtree per design user. The remaining endpoints create, rename, reorder, look up and delete
 * single folders, checking for duplicate names before they create or rename.
 */
package com.solronor.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solronor.entity.TemplateType;
import com.solronor.entity.User;
import com.solronor.service.ITemplateService;
import com.solronor.service.ITemplateTypeService;
import com.solronor.service.IUserService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(path = "/templateType")
public class TemplateTypeController {

	@Autowired
	private ITemplateService templateService;
	@Autowired
	private ITemplateTypeService templateTypeService;
	@Autowired
	private IUserService userService;
	/**
	 * Builds the whole company tree. If ef_companyId is missing or not a number, parseInt throws,
	 * and the catch turns that into a "failed" reply.
	 */
	@ResponseBody
	@RequestMapping(path = "/list", method = RequestMethod.GET, produces = {"application/json;charset=UTF-8"})
	public Object list(HttpServletRequest request) {
		JSONObject result = new JSONObject();
		JSONArray tree = new JSONArray();
		try {
			int companyId = Integer.parseInt(request.getParameter("ef_companyId"));
			// 根据公司ID查询设计管理员账户
			List<User> designAdmins = userService.getDesignAdminUserByCompanyId(companyId);
			// 根据公司ID查询所有设计账户
			List<User> designUsers = userService.getDesignUsersByCompanyId(companyId);
			// Uses only the first design admin; if the company has none, get(0) throws and the
			// reply is "failed".
			User designAdmin = designAdmins.get(0);
			// 查询设计管理员的模版目录
			List<TemplateType> templateTypes = templateTypeService.queryAll(designAdmin.getId());
			// One order_num of 0 is enough to renumber the whole list, not just the zero entries.
			boolean isOrder = true;
			for (TemplateType templateType : templateTypes) {
				int order_num = templateType.getOrder_num();
				if (order_num == 0) {
					isOrder = false;
					break;
				}

			}
			Map<Integer, Integer> orderMap = new HashMap<>();
			// Numbers restart at 1 for each parent, in list order. For example, pids [0, 0, 5, 0]
			// get order_num 1, 2, 1, 3.
			if (isOrder == false) {
				for (TemplateType templateType : templateTypes) {
					int pId = templateType.getPid();
					int id = templateType.getId();
					if (orderMap.containsKey(pId) == false) {
						orderMap.put(pId, 1);
						templateType.setOrder_num(1);
					} else {
						int number = orderMap.get(pId);
						number++;
						orderMap.put(pId, number);
						templateType.setOrder_num(number);
					}
				}
				// Saves the new numbers before sortTemplateTypes reads through queryByOrder, so
				// that the tree is built from stored data.
				templateTypeService.updateBatch(templateTypes);
			}
			JSONObject designAdminType = new JSONObject();
			// The string "root_" prefix keeps user-level nodes apart from folder nodes, whose ids
			// are plain numbers.
			designAdminType.put("id", "root_" + designAdmin.getId());
			designAdminType.put("title", designAdmin.getName());
			// 递归拼接树状结构数据
			JSONArray designAdminChildren = sortTemplateTypes(0, designAdmin.getId());
			// Each design user gets the same order repair as the admin before their subtree is
			// built.
			for (int i = 0; i < designUsers.size(); i++) {
				User user = designUsers.get(i);
				List<TemplateType> designTemplateTypes = templateTypeService.queryAll(user.getId());
				boolean isDesignOrder = true;
				for (TemplateType templateType : designTemplateTypes) {
					int order_num = templateType.getOrder_num();
					if (order_num == 0) {
						isDesignOrder = false;
						break;
					}

				}
				Map<Integer, Integer> designOrderMap = new HashMap<>();
				if (isDesignOrder == false) {
					for (TemplateType templateType : designTemplateTypes) {
						int pId = templateType.getPid();
						int id = templateType.getId();
						if (designOrderMap.containsKey(pId) == false) {
							designOrderMap.put(pId, 1);
							templateType.setOrder_num(1);
						} else {
							int number = designOrderMap.get(pId);
							number++;
							designOrderMap.put(pId, number);
							templateType.setOrder_num(number);
						}
					}
					templateTypeService.updateBatch(designTemplateTypes);
				}
				JSONObject designType = new JSONObject();
				// 当前资源以“root_”+“数据库自增ID”的形式为ID
				designType.put("id", "root_" + user.getId());
				designType.put("title", user.getName());
				// 递归拼接树状结构数据
				JSONArray results = sortTemplateTypes(0, user.getId());
				// The subtree is rooted at pId 0, so only the user's top-level folders and their
				// descendants appear here.
				designType.put("children", results);
				designAdminChildren.add(designType);
			}
			designAdminType.put("children", designAdminChildren);
			tree.add(designAdminType);
			result.put("state", "success");
			result.put("data", tree);
		} catch (Exception e) {
			result.put("state", "failed");
			result.put("message", "获取模板类型数据失败,失败原因:" + e.getMessage());
		}
		return result;
	}
	/**
	 * Returns the company tree for users whose userType is 2, and otherwise only the caller's own
	 * folders under a single root.
	 */
	@ResponseBody
	@RequestMapping(path = "/listByUser", method = RequestMethod.GET, produces = {"application/json;charset=UTF-8"})
	public Object listByUser(HttpServletRequest request){
		JSONObject result = new JSONObject();
		JSONArray tree = new JSONArray();
		try {
			int companyId = Integer.parseInt(request.getParameter("ef_companyId"));
			int userId = Integer.parseInt(request.getParameter("ef_userId"));
			User curUser = userService.loadById(userId);
			// This branch repeats the /list logic and returns early, so the code after it runs
			// only for other user types.
			if(curUser.getUserType()==2){
				// 根据公司ID查询设计管理员账户
				List<User> designAdmins = userService.getDesignAdminUserByCompanyId(companyId);
				// 根据公司ID查询所有设计账户
				List<User> designUsers = userService.getDesignUsersByCompanyId(companyId);
				User designAdmin = designAdmins.get(0);
				// 查询设计管理员的模版目录
				List<TemplateType> templateTypes = templateTypeService.queryAll(designAdmin.getId());
				boolean isOrder = true;
				for (TemplateType templateType : templateTypes) {
					int order_num = templateType.getOrder_num();
					if (order_num == 0) {
						isOrder = false;
						break;
					}

				}
				Map<Integer, Integer> orderMap = new HashMap<>();
				if (isOrder == false) {
					for (TemplateType templateType : templateTypes) {
						int pId = templateType.getPid();
						int id = templateType.getId();
						if (orderMap.containsKey(pId) == false) {
							orderMap.put(pId, 1);
							templateType.setOrder_num(1);
						} else {
							int number = orderMap.get(pId);
							number++;
							orderMap.put(pId, number);
							templateType.setOrder_num(number);
						}
					}
					templateTypeService.updateBatch(templateTypes);
				}
				JSONObject designAdminType = new JSONObject();
				designAdminType.put("id", "root_" + designAdmin.getId());
				designAdminType.put("title", designAdmin.getName());
				// 递归拼接树状结构数据
				JSONArray designAdminChildren = sortTemplateTypes(0, designAdmin.getId());
				for (int i = 0; i < designUsers.size(); i++) {
					User user = designUsers.get(i);
					List<TemplateType> designTemplateTypes = templateTypeService.queryAll(user.getId());
					boolean isDesignOrder = true;
					for (TemplateType templateType : designTemplateTypes) {
						int order_num = templateType.getOrder_num();
						if (order_num == 0) {
							isDesignOrder = false;
							break;
						}

					}
					Map<Integer, Integer> designOrderMap = new HashMap<>();
					if (isDesignOrder == false) {
						for (TemplateType templateType : designTemplateTypes) {
							int pId = templateType.getPid();
							int id = templateType.getId();
							if (designOrderMap.containsKey(pId) == false) {
								designOrderMap.put(pId, 1);
								templateType.setOrder_num(1);
							} else {
								int number = designOrderMap.get(pId);
								number++;
								designOrderMap.put(pId, number);
								templateType.setOrder_num(number);
							}
						}
						templateTypeService.updateBatch(designTemplateTypes);
					}
					JSONObject designType = new JSONObject();
					// 当前资源以“root_”+“数据库自增ID”的形式为ID
					designType.put("id", "root_" + user.getId());
					designType.put("title", user.getName());
					// 递归拼接树状结构数据
					JSONArray results = sortTemplateTypes(0, user.getId());
					designType.put("children", results);
					designAdminChildren.add(designType);
				}
				designAdminType.put("children", designAdminChildren);
				tree.add(designAdminType);
				result.put("state", "success");
				result.put("data", tree);
				return  result;
			}
			// For a non-type-2 user, only that user's folders are repaired and listed.
			List<TemplateType> templateTypes = templateTypeService.queryAll(userId);
			boolean isOrder = true;
			for (TemplateType templateType : templateTypes) {
				int order_num = templateType.getOrder_num();
				if (order_num == 0) {
					isOrder = false;
					break;
				}

			}
			Map<Integer, Integer> orderMap = new HashMap<>();
			if (isOrder == false) {
				for (TemplateType templateType : templateTypes) {
					int pId = templateType.getPid();
					int id = templateType.getId();
					if (orderMap.containsKey(pId) == false) {
						orderMap.put(pId, 1);
						templateType.setOrder_num(1);
					} else {
						int number = orderMap.get(pId);
						number++;
						orderMap.put(pId, number);
						templateType.setOrder_num(number);
					}
				}
				templateTypeService.updateBatch(templateTypes);
			}
			JSONObject object = new JSONObject();
			object.put("id", "root_" + userId);
			// The root node is titled with a fixed label rather than the user's name.
			object.put("title", "根目录");
			JSONArray children = sortTemplateTypes(0, userId);
			object.put("children", children);
			tree.add(object);
			result.put("state", "success");
			result.put("data", tree);
		} catch (Exception e) {
			result.put("state", "failed");
			result.put("message", "获取模板类型数据失败,失败原因:" + e.getMessage());
		}
		return result;
	}

	/**
	 * 递归排序资源
	 *
	 * @param pId
	 * @param userId
	 * @return
	 */
	public JSONArray sortTemplateTypes(int pId, int userId) {
		// Each call returns the children of pId for this user in queryByOrder's order. Each child
		// node carries id, name and a nested children array, which is empty at a leaf.
		JSONArray result = new JSONArray();
		Map<String, Object> params = new HashMap<>();
		params.put("pId", pId);
		params.put("userId", userId);
		// The query is keyed on both the parent and the user, so a folder ID from another user's
		// tree yields no children here.
		List<TemplateType> types = templateTypeService.queryByOrder(params);
		for (int i = 0; i < types.size(); i++) {
			TemplateType type = types.get(i);
			JSONObject obj = new JSONObject();
			obj.put("id", type.getId());
			obj.put("name", type.getName());
			JSONArray children = new JSONArray();
			// 递归调用
			children.addAll(sortTemplateTypes(type.getId(), userId));
			obj.put("children", children);
			result.add(obj);
		}
		return result;
	}

	/**
	 * Deletes a folder only when templateService reports no templates under it.
	 */
	@ResponseBody
	@RequestMapping(path = "/delete", method = {RequestMethod.POST, RequestMethod.GET}, produces = {"application/json;charset=UTF-8"})
	public JSONObject remove(HttpServletRequest request) {
		JSONObject result = new JSONObject();
		try {
			//根据id删除模板目录
			int id = Integer.parseInt(request.getParameter("id"));
			//获取该目录下的模板数量
			int count = templateService.queryByTypeId(id);
			// A count above 0 blocks the delete and leaves the folder untouched.
			if (count > 0) {
				result.put("state", "failed");
				result.put("message", "删除失败,该目录下有模板文件,无法删除");
			} else {
				templateTypeService.remove(id);
				result.put("state", "success");
				result.put("message", "删除成功");
			}
		} catch (Exception e) {
			result.put("state", "failed");
			result.put("message", "删除失败,失败原因:" + e.getMessage());
		}
		return result;
	}

	/**
	 * Creates or updates a folder from the bound form fields, always stamping the ef_userId owner
	 * over them.
	 */
	@ResponseBody
	@RequestMapping(path = "/add", method = RequestMethod.POST, produces = {"application/json;charset=UTF-8"})
	public Object save(TemplateType tplType, HttpServletRequest request) {
		JSONObject result = new JSONObject();
		String userIdStr = request.getParameter("ef_userId");
		try {
			int userId = Integer.parseInt(userIdStr);
			tplType.setUserId(userId);
			// 查询该用户下是否已经存在该名字的模版
			int count = templateTypeService.query(tplType);
			if (count > 0) {
				result.put("state", "failed");
				result.put("message", "操作失败,存在同名的目录");
			} else {
				// An id of 0 means a new folder; any other id edits the existing row.
				if (tplType.getId() == 0)
					templateTypeService.save(tplType);
				else
					templateTypeService.modify(tplType);
				result.put("state", "success");
				result.put("message", "操作成功");
			}
		} catch (Exception e) {
			result.put("state", "failed");
			result.put("message", "操作失败,失败原因:" + e.getMessage());
		}
		return result;
	}

	@ResponseBody
	@RequestMapping(path = "/get/{id}", method = RequestMethod.GET, produces = {"application/json;charset=UTF-8"})
	public TemplateType load(@PathVariable("id") Integer id) {
		// Returns the folder as the service loads it; there is no "state" wrapper here, unlike the
		// other endpoints.
		return templateTypeService.load(id);
	}

	/**
	 * 更改模板类型的排序
	 *
	 * @param templateTypes 模板类型信息
	 * @return
	 */
	@ResponseBody
	@RequestMapping(path = "/saveNewOrder", method = RequestMethod.POST, produces = {"application/json;charset=UTF-8"})
	public Object saveNewOrder(@RequestBody TemplateType[] templateTypes) throws Exception{
		// Arrays.asList wraps the posted array without copying, so updateBatch receives the
		// deserialized objects as they were posted.
		List<TemplateType> data = Arrays.asList(templateTypes);
		// There is no try block, so a failing update propagates out of the method instead of
		// producing a "failed" JSON reply.
		int result = templateTypeService.updateBatch(data);
		JSONObject object = new JSONObject();
		// The reply is "success" only when updateBatch returns a positive number.
		if(result>0){
			object.put("state","success");
		}else{
			object.put("state","failed");
		}
		return object;
	}

	@ResponseBody
	@RequestMapping(path = "/checkType", method = {RequestMethod.POST, RequestMethod.GET}, produces = {"application/json;charset=UTF-8"})
	public Object checkType(HttpServletRequest request) throws Exception {
		// Creates a folder under pId after checking that no sibling with the same name exists,
		// then returns the new id.
		JSONObject object = new JSONObject();
		try {
			int userId = Integer.parseInt(request.getParameter("ef_userId"));
			String name = request.getParameter("name");
			String pId = request.getParameter("pId");
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("name", name);
			// The parent ID is passed under the key "id", as a raw string.
			params.put("id", pId);
			params.put("userId", userId);
			//判断同级目录下有没有同名的模板目录
			int count = templateTypeService.countByNameAndPid(params);
			if (count > 0) {
				object.put("state", "failed");
				object.put("message", "创建失败,存在同名的模板类型");
			} else {
				TemplateType templateType = new TemplateType();
				templateType.setUserId(userId);
				templateType.setName(name);
				// A missing or non-numeric pId fails here, after the count has already been taken,
				// and the catch reports "failed".
				templateType.setPid(Integer.parseInt(pId));
				templateTypeService.save(templateType);
				object.put("state", "success");
				object.put("message", "创建模板类型成功");
				// Returns whatever id the save call left on the object.
				object.put("id",templateType.getId());
			}
		} catch (Exception e) {
			object.put("state", "failed");
			object.put("message", "创建失败,失败原因:" + e.getMessage());
		}
		return object;
	}

	//模板目录管理新建目录
	@ResponseBody
	@RequestMapping(path = "/newType",method = RequestMethod.GET,produces = {"application/json;charset=UTF-8"})
	public Object newType(HttpServletRequest request , HttpServletResponse response){
		JSONObject result = new JSONObject();
		try{
			String userIdStr = request.getParameter("ef_userId");
			String name = request.getParameter("name");
			String pId = request.getParameter("pId");
			TemplateType tplType = new TemplateType();
            tplType.setName(name);
            // A missing pId puts the folder at top level (0); a non-numeric one throws and the
            // reply is "failed".
            tplType.setPid(pId==null?0:Integer.parseInt(pId));
			// 获取用户ID
			int userId = Integer.parseInt(userIdStr);
			tplType.setUserId(userId);

			// 查询该用户下是否已经存在该名字的模版
			int count = templateTypeService.query(tplType);

			if (count > 0) {
				result.put("state", "failed");
				result.put("message", "操作失败,存在同名的目录");
			} else {
				templateTypeService.save(tplType);
				int typeId = tplType.getId();
				result.put("state", "success");
				result.put("message", "新建模板目录成功");
                result.put("id",typeId);
			}
		}catch (Exception e){
			result.put("state", "failed");
			result.put("message", "操作失败,失败原因:" + e.getMessage());
		}
		return result;
	}

	//模板目录管理删除目录
	@ResponseBody
	@RequestMapping(path = "/deleteType",method = RequestMethod.GET,produces={"application/json;charset=UTF-8"})
	public Object deleteType(HttpServletRequest request , HttpServletResponse response){
		JSONObject result = new JSONObject();
		String idStr = request.getParameter("id");
		try{
			// Unlike /delete, this endpoint removes the folder without counting the templates
			// inside it.
			int id = Integer.parseInt(idStr);
			templateTypeService.remove(id);
			result.put("state","success");
			result.put("message","删除模板目录成功");
		}catch (Exception e){
			result.put("state","failed");
			result.put("message","删除模板目录失败，失败原因:"+e.getMessage());
		}
		return result;
	}

	//模板目录管理文件夹重命名
	@ResponseBody
	@RequestMapping(path = "/update",method = RequestMethod.GET,produces = {"application/json;charset=UTF-8"})
	public Object update(HttpServletRequest request , HttpServletResponse response){
		JSONObject result = new JSONObject();
		String idStr = request.getParameter("id");
		String name = request.getParameter("name");
		try{
			int id = Integer.parseInt(idStr);
			Map<String,Object> params = new HashMap<>();
			params.put("id",id);
			params.put("name",name);
			// Renames by id without a duplicate-name check; /rename is the endpoint that checks
			// first.
			templateTypeService.update(params);
			result.put("state","success");
			result.put("message","更新目录成功");
		}catch (Exception e){
			result.put("state","failed");
			result.put("message","更新目录失败，失败原因:"+e.getMessage());
		}
		return result;
	}

	//判断重命名的文件夹名称在当前文件夹下是否重复，不重复则重命名
	@ResponseBody
	@RequestMapping(path = "/rename", method = {RequestMethod.POST, RequestMethod.GET}, produces = {"application/json;charset=UTF-8"})
	public JSONObject rename(HttpServletRequest request) {
		JSONObject result = new JSONObject();
		try {
			// Both id and pId must be numeric, or parseInt throws and the catch replies "failed".
			int id = Integer.parseInt(request.getParameter("id"));
			int pId = Integer.parseInt(request.getParameter("pId"));
			String name = request.getParameter("name");
			Map<String, Object> params = new HashMap<>();
			params.put("name", name);
			// Siblings are counted under the parent, so a clash with the folder's current name
			// also counts and blocks the rename.
			params.put("id", pId);
			int count = templateTypeService.countByNameAndPid(params);
			if (count == 0) {
				Map<String, Object> renameParams = new HashMap<>();
				renameParams.put("name", name);
				renameParams.put("id", id);
				templateTypeService.renameType(renameParams);
				result.put("state", "success");
				result.put("message", "重命名成功");
			} else {
				result.put("state", "failed");
				result.put("message", "重命名失败,目录下有同名的模板类型");
			}

		} catch (Exception e) {
			// Prints the stack trace to standard error as well as sending the message back.
			e.printStackTrace();
			result.put("state", "failed");
			result.put("message", "重命名失败,失败原因:" + e.getMessage());
		}
		return result;
	}
}
