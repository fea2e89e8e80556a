/*
 * Declares the template data layer: loading, saving, renaming, modifying and removing templates,
 * batch inserts, updates and deletes, lookups by type, task, user, viewer or designer, and counts.
 * Many lookups take a Map of parameters, so key names must match what each mapped statement reads.
 * Lists come back as Template, TemplateTreeData or TemplateWithCount depending on the query.
 */
package com.solronor.mapper;

import com.solronor.entity.RoleTemplateRel;
import com.solronor.entity.Template;
import com.solronor.entity.TemplateTreeData;
import com.solronor.entity.TemplateWithCount;
import com.solronor.entity.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * @program: solronor
 * @description: templateMapper
 **/
public interface TemplateMapper{

    Template load(int id);

    /**
     * Takes a concrete HashMap rather than Map and returns rows as string-keyed, string-valued
     * maps instead of entities.
     */
    List<Map<String,String>> query(HashMap<String, Object> hashMap);

    List<Template> queryPage(Map<String, Object> param);

    List<Template> queryPageByParam(Map<String, Object> param);

    int save(Template template);

    int remove(int id);

    int modify(Template template);

    int validateName(Template template);

    int queryByTypeId(@Param("typeId") int typeId);

    int countTaskByTemplateId(int id);

    /**
     * Takes a boxed Integer, unlike the int ids used by the other methods here.
     */
    List<Template> loadByTaskId(Integer id);

    List<User> getOperators(int companyId);

    List<Template> getTemplateByTypeId (int typeId);

    List<Template> getTemplateByTypeIdAndName (Map<String, Object> param);

    int updateBatchTemplateOrder(List<Template> templateList);

    void insertBatchRole(List<RoleTemplateRel> roleTemplateRels);

    void updateBatchTemplate(List<Template> temps);

    void updateBatch(List<Template> templates,List<RoleTemplateRel> roleTemplateRels);

    void updateTemplateById(Template template);

    void updateTemplateNumber(Template template);

    /**
     * Takes a template number as a String and returns a single name, not a Template.
     */
    String getTemplateNameByNumber(String templateNum);

    int insertTemplates(List<Template> templates);

    List<Template> getRootTemplatesByUserId(int id);

    List<Template> getRootTemplatesByUserIdAndName(Map<String,Object> param);

    List<Template> getTemplateByViewUserId(Map<String,Object> param);

    List<Template> GetTempTreeByCompany(Map<String,Object> param);

    List<Template> getTemplateByViewUserIdAndName(Map<String,Object> param);

    int countByUserId(int id);

    int countByParams(Map<String,Object> param);

    /**
     * Returns tree-shaped TemplateTreeData rather than Template, keyed by a user id.
     */
    List<TemplateTreeData> listTemplateByUserId(int id);

    List<TemplateTreeData> listTemplateByUserIdAndName(Map<String,Object> param);

    void renameTemplate(Template template);

    List<Template> listTemplateByDesignUserId(int id);

    void deleteBatchTemplate(List<Integer> idList);

    void batchInsert(List<Template> templates);

    int countByDesignerId(Map<String,Object> param);

    List<Template> queryPageByDesignerId(Map<String,Object> param);

    /**
     * Same designer-based paging as queryPageByDesignerId but each row is a TemplateWithCount.
     */
    List<TemplateWithCount> queryPageByDesignerIdWithCount(Map<String,Object> param);

    void changeTypeId(Map<String,Object> param);

    void delExistTemplate(List<Template> param);

    void delTemplatesByUserId(int userId);

    int countByUserIdAndTemplateName(Map<String,Object> param);
}
