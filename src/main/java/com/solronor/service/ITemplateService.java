/*
 * Declares the template operations: single and paged lookups, saving and modifying templates
 * together with their role links, batch inserts, updates and deletes, and per-user or per-designer
 * views and counts. Role assignments travel in three shapes: a single String (save, modify), a
 * String array (insertTemplatesAndRoles) or RoleTemplateRel lists (the batch methods). Many
 * queries take a Map of parameters whose keys the interface does not fix, so a caller must use the
 * key names the implementation reads.
 */
package com.solronor.service;

import com.solronor.entity.RoleTemplateRel;
import com.solronor.entity.Template;
import com.solronor.entity.TemplateTreeData;
import com.solronor.entity.TemplateWithCount;
import com.solronor.entity.User;

import java.util.List;
import java.util.Map;

public interface ITemplateService {

	public abstract Template load(int id);
	
	/**
	 * Returns rows as string-to-string maps rather than Template objects, filtered by a type id,
	 * an array of role ids and a client type string.
	 */
	public abstract List<Map<String, String>> query(int typeId, int[] roleArray, String clientType);

	/**
	 * queryPage and queryPageByParam share the same signature, so only the implementation tells
	 * their filters apart.
	 */
	public abstract List<Template> queryPage(Map<String, Object> params);
	public abstract List<Template> queryPageByParam(Map<String, Object> params);

	/**
	 * Takes the role ids as one String alongside the template and returns an int.
	 */
	public abstract int save(Template t, String roleIds);

	public abstract int remove(int id);

	public abstract int modify(Template t,String rolesAuth);

	public abstract int saveTemp(Template t);

	public abstract int validateName(Template t);

	public abstract int queryByTypeId(int typeId);

	public abstract int countTaskByTemplateId(int templateId);

	/**
	 * The id is a boxed Integer, so the signature also admits null, unlike the int ids elsewhere.
	 */
	public abstract List<Template> loadByTaskId(Integer id);

	public abstract List<User> getOperators(int companyId);

	public abstract List<Template> getTemplateByTypeId(int typeId);
	
	public abstract List<Template> getTemplateByTypeIdAndName(Map<String, Object> param);
	
	public abstract int updateBatchTemplateOrder(List<Template> templates);

	public abstract void insertBatchRole(List<RoleTemplateRel> list);

	public abstract void updateBatchTemplate(List<Template> list);

	/**
	 * Takes the templates and their role links together, so both lists are handed over in one
	 * call.
	 */
	public abstract void updateBatch(List<Template> list,List<RoleTemplateRel> roles);

	/**
	 * The only method in this interface that declares a checked Exception, so callers must catch
	 * or propagate it.
	 */
	public abstract void updateTemplateById(List<Template> list,
			List<RoleTemplateRel> roles) throws Exception;
	
	public abstract void updateTemplateNumber(Template template);
	
	public abstract String getTemplateNameByNumber(String number);

	/**
	 * Roles arrive here as a String array rather than the single String used by save and modify.
	 */
	public abstract void insertTemplatesAndRoles(List<Template> list,String[] roleIds);

	public abstract List<Template> getRootTemplatesByUserId(int userId);
	
	public abstract List<Template> getRootTemplatesByUserIdAndName(Map<String, Object> params);
	
	public abstract List<Template> getTemplateByViewUserId(Map<String, Object> params);

	public abstract List<Template> GetTempTreeByCompany(Map<String, Object> params);

	public abstract List<Template> getTemplateByViewUserIdAndName(Map<String, Object> params);

	public abstract int countByUserId(int userId);

	public abstract int countByParams(Map<String, Object> params);

	/**
	 * Returns TemplateTreeData elements instead of Template, unlike the other per-user lookups.
	 */
	public abstract List<TemplateTreeData> listTemplateByUserId(int userId);

	public abstract List<TemplateTreeData> listTemplateByUserIdAndName(Map<String, Object> params);

	public abstract void renameTemplate(Template template);

	public abstract List<Template> listTemplateByDesignUserId(int userId);

	public abstract void deleteBatchTemplate(List<Integer> ids);

	public abstract void batchInsert(List<Template> list);

	public abstract int countByDesignerId(Map<String, Object> params);

	public abstract List<Template> queryPageByDesignerId(Map<String, Object> params);
	
	/**
	 * Variant of queryPageByDesignerId whose elements are TemplateWithCount instead of Template.
	 */
	public abstract List<TemplateWithCount> queryPageByDesignerIdWithCount(Map<String, Object> params);

	public abstract void changeTypeId(Map<String, Object> params);

	public abstract void delExistTemplate(List<Template> items);

	public abstract void delTemplatesByUserId(int userId);

	public abstract int countByUserIdAndTemplateName(Map<String, Object> param);

}
