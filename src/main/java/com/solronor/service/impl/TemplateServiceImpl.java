/*
 * Spring service for report templates and their role links, mostly delegating to TemplateMapper
 * and RoleTemplateRelMapper. The methods with logic of their own insert template rows and then
 * build RoleTemplateRel rows from each Template's getId(). They therefore rely on the mapper's
 * insert writing the new key back onto the passed Template. save and modify run in one
 * transaction, so the template and its links commit or roll back together. modify and
 * updateTemplateById clear a template's existing links before inserting the new set. Role ids
 * arrive as comma-separated strings or string arrays and are parsed with Integer.parseInt.
 */
package com.solronor.service.impl;

import com.solronor.entity.RoleTemplateRel;
import com.solronor.entity.Template;
import com.solronor.entity.TemplateTreeData;
import com.solronor.entity.TemplateWithCount;
import com.solronor.entity.User;
import com.solronor.mapper.RoleTemplateRelMapper;
import com.solronor.mapper.TaskTemplateRelMapper;
import com.solronor.mapper.TemplateMapper;
import com.solronor.mapper.UserMapper;
import com.solronor.service.ITemplateService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TemplateServiceImpl implements ITemplateService {

    @Autowired
    private TaskTemplateRelMapper taskTemplateRelDao;
    @Autowired
    private TemplateMapper templateMapper;
    @Autowired
    private RoleTemplateRelMapper roleTemplateRelMapper;
    @Autowired
    private UserMapper userMapper;

    @Override
    public Template load(int id) {
        return templateMapper.load(id);
    }

    @Override
    public List<Map<String, String>> query(int typeId, int[] roleArray, String clientType) {
        // Capacity 3 fits the three keys; the int array itself is stored under "roles" for the
        // mapper statement to read.
        HashMap<String, Object> params = new HashMap<String, Object>(3);
        params.put("typeId", typeId);
        params.put("roles", roleArray);
        params.put("clientType", clientType);
        return templateMapper.query(params);
    }

    @Override
    public List<Template> queryPage(Map<String, Object> param) {
        return templateMapper.queryPage(param);
    }

    @Override
    public List<Template> queryPageByParam(Map<String, Object> param) {
        return templateMapper.queryPageByParam(param);
    }

    /**
     * REQUIRED joins the caller's transaction or starts one, so a runtime failure such as parseInt
     * rejecting a role id rolls back the template insert and every link insert.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public int save(Template template, String roleIds) {
        // count starts from the template insert and each link insert adds its own, so roles "3,5"
        // give 1 + 1 + 1 = 3 when each insert reports one row.
        int count = templateMapper.save(template);
        // An empty string skips linking; roleIds must not be null, since isEmpty is called on it
        // directly.
        if (!roleIds.isEmpty()) {
            // split keeps inner empty pieces, so "3,,5" hands "" to parseInt, which throws and
            // rolls back the whole save; trailing commas are dropped by split.
            for (String roleId : roleIds.split(",")) {
                // template.getId() must already hold the key set by the insert above, or the links
                // point at the wrong id.
                count += roleTemplateRelMapper.save(new RoleTemplateRel(Integer.parseInt(roleId), template.getId()));
            }
        }
        return count;
    }

    @Override
    public int remove(int id) {
        return templateMapper.remove(id);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public int modify(Template template, String roleIds) {
        int count = templateMapper.modify(template);
        // Clears the links stored under this template id, so roleIds is the complete new set and
        // an empty string leaves the template with no links.
        roleTemplateRelMapper.remove(template.getId());
        if (!roleIds.isEmpty()) {
            for (String roleId : roleIds.split(",")) {
                count += roleTemplateRelMapper.save(new RoleTemplateRel(Integer.parseInt(roleId), template.getId()));
            }
        }
        // The removal's count is not added, so the result is the update count plus one per
        // inserted link.
        return count;
    }

    @Override
    public int saveTemp(Template template) {
        templateMapper.save(template);
        // Returns the id the insert placed on the template, not the affected-row count that save
        // returns.
        return template.getId();
    }

    @Override
    public int validateName(Template template) {
        return templateMapper.validateName(template);
    }

    @Override
    public int queryByTypeId(int typeId) {
        return templateMapper.queryByTypeId(typeId);
    }

    @Override
    public int countTaskByTemplateId(int templateId) {
        return templateMapper.countTaskByTemplateId(templateId);
    }

    @Override
    public List<Template> loadByTaskId(Integer taskId) {
        return templateMapper.loadByTaskId(taskId);
    }

    @Override
    public List<User> getOperators(int companyId) {
        return templateMapper.getOperators(companyId);
    }

    @Override
    public List<Template> getTemplateByTypeId(int typeId) {
        return templateMapper.getTemplateByTypeId(typeId);
    }

    @Override
    public List<Template> getTemplateByTypeIdAndName(Map<String, Object> param) {
        return templateMapper.getTemplateByTypeIdAndName(param);
    }

    @Override
    public int updateBatchTemplateOrder(List<Template> templates) {
        return templateMapper.updateBatchTemplateOrder(templates);
    }

    @Override
    public void insertBatchRole(List<RoleTemplateRel> roles) {
        roleTemplateRelMapper.insertBatchRole(roles);
    }

    @Override
    public void updateBatchTemplate(List<Template> templates) {
        templateMapper.updateBatchTemplate(templates);
    }

    @Override
    public void updateBatch(List<Template> templates, List<RoleTemplateRel> roles) {
        templateMapper.updateBatch(templates, roles);
    }

    /**
     * rollbackFor = Exception.class makes checked exceptions roll back too, which matters because
     * the catch below rethrows a plain Exception.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateTemplateById(List<Template> templates, List<RoleTemplateRel> updateRoles) throws Exception {
        try {
            // All templates are updated and unlinked first, and only then are the updateRoles
            // links inserted, so a template with no entry in updateRoles ends up with no links.
            for (Template template : templates) {
                templateMapper.updateTemplateById(template);
                roleTemplateRelMapper.remove(template.getId());
            }
            for (RoleTemplateRel roleTemplateRel : updateRoles) {
                roleTemplateRelMapper.save(roleTemplateRel);
            }
        } catch (Exception e) {
            // Any failure becomes a new Exception with the message "error" and without the
            // original attached as cause; the rollback still happens.
            throw new Exception("error");
        }
    }

    @Override
    public void updateTemplateNumber(Template template) {
        templateMapper.updateTemplateNumber(template);
    }

    @Override
    public String getTemplateNameByNumber(String templateNum) {
        return templateMapper.getTemplateNameByNumber(templateNum);
    }

    @Override
    public void insertTemplatesAndRoles(List<Template> templates, String[] roleIds) {
        // The batch insert must fill each Template's id, because the links below are built from
        // getId().
        templateMapper.insertTemplates(templates);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < templates.size(); i++) {
            ids.add(templates.get(i).getId());
        }
        List<RoleTemplateRel> roleTemplateRels = new ArrayList<>();
        // Builds every template-and-role pair: 2 templates with roles {"4", "7"} give 4 links.
        for (int i = 0; i < ids.size(); i++) {
            for (int j = 0; j < roleIds.length; j++) {
                // Empty entries are skipped, so the one-element array from "".split(",") produces
                // no links rather than a parseInt failure.
                if (roleIds[j].isEmpty()) {
                    continue;
                }
                RoleTemplateRel roleTemplateRel = new RoleTemplateRel();
                roleTemplateRel.setRoleId(Integer.parseInt(roleIds[j]));
                roleTemplateRel.setTplId(ids.get(i));
                roleTemplateRels.add(roleTemplateRel);
            }
        }
        // The batch link insert runs only when at least one link was built, so no empty list
        // reaches the mapper.
        if (!roleTemplateRels.isEmpty()) {
            roleTemplateRelMapper.insertBatchRole(roleTemplateRels);
        }
    }

    @Override
    public List<Template> getRootTemplatesByUserId(int userId) {
        return templateMapper.getRootTemplatesByUserId(userId);
    }

    @Override
    public List<Template> getRootTemplatesByUserIdAndName(Map<String, Object> params) {
        return templateMapper.getRootTemplatesByUserIdAndName(params);
    }

    @Override
    public List<Template> getTemplateByViewUserId(Map<String, Object> params) {
        return templateMapper.getTemplateByViewUserId(params);
    }

    @Override
    public List<Template> GetTempTreeByCompany(Map<String, Object> params) {
        return templateMapper.GetTempTreeByCompany(params);
    }

    @Override
    public List<Template> getTemplateByViewUserIdAndName(Map<String, Object> params) {
        return templateMapper.getTemplateByViewUserIdAndName(params);
    }

    @Override
    public int countByUserId(int userId) {
        return templateMapper.countByUserId(userId);
    }

    @Override
    public int countByParams(Map<String, Object> params) {
        return templateMapper.countByParams(params);
    }

    @Override
    public List<TemplateTreeData> listTemplateByUserId(int userId) {
        return templateMapper.listTemplateByUserId(userId);
    }

    @Override
    public List<TemplateTreeData> listTemplateByUserIdAndName(Map<String, Object> param) {
        return templateMapper.listTemplateByUserIdAndName(param);
    }

    @Override
    public void renameTemplate(Template template) {
        templateMapper.renameTemplate(template);
    }

    @Override
    public List<Template> listTemplateByDesignUserId(int userId) {
        return templateMapper.listTemplateByDesignUserId(userId);
    }

    @Override
    public void deleteBatchTemplate(List<Integer> ids) {
        templateMapper.deleteBatchTemplate(ids);
    }

    @Override
    public void batchInsert(List<Template> templates) {
        templateMapper.batchInsert(templates);
    }

    @Override
    public int countByDesignerId(Map<String, Object> params) {
        return templateMapper.countByDesignerId(params);
    }

    @Override
    public List<Template> queryPageByDesignerId(Map<String, Object> param) {
        return templateMapper.queryPageByDesignerId(param);
    }

    @Override
    public List<TemplateWithCount> queryPageByDesignerIdWithCount(Map<String, Object> param) {
        return templateMapper.queryPageByDesignerIdWithCount(param);
    }

    /**
     * The map goes to the mapper as given; its keys must match what the changeTypeId statement
     * reads.
     */
    @Override
    public void changeTypeId(Map<String, Object> param) {
        templateMapper.changeTypeId(param);
    }

    @Override
    public void delExistTemplate(List<Template> templates) {
        templateMapper.delExistTemplate(templates);
    }

    @Override
    public void delTemplatesByUserId(int userId) {
        templateMapper.delTemplatesByUserId(userId);
    }

    @Override
    public int countByUserIdAndTemplateName(Map<String, Object> params) {
        return templateMapper.countByUserIdAndTemplateName(params);
    }
}
