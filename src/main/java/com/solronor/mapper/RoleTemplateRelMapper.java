/*
 * Links roles to templates: looks up links from either side, saves or removes single links by id,
 * and inserts links or deletes them by template in batches.
 */
package com.solronor.mapper;

import com.solronor.entity.RoleTemplateRel;
import com.solronor.entity.Template;

import java.util.List;

public interface RoleTemplateRelMapper {
    List<RoleTemplateRel> loadByTemplateId(int templateId);

    List<RoleTemplateRel> loadByRoleId(int roleId);

    int save(RoleTemplateRel relation);

    int remove(int id);

    void insertBatchRole(List<RoleTemplateRel> roleTemplateRels);

    void batchDelete(List<Template> templates);
}
