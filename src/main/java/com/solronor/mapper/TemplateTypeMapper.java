/*
 * Declares template type operations: save, modify, remove and load one, list types for a user or
 * all types, batch update, ordered queries, parent and child lookups by type id, name checks
 * within a parent, and renames. Several take a parameter map whose keys must match the mapped
 * statements.
 */
package com.solronor.mapper;

import com.solronor.entity.TemplateType;

import java.util.List;
import java.util.Map;

/**
 * @program: solronor
 * @description: templateTypeMapper
 **/
public interface TemplateTypeMapper{

    int save(TemplateType templateType);

    int modify(TemplateType templateType);

    int remove(int id);

    TemplateType load(int id);

    List<TemplateType> queryAll(int userId);

    List<TemplateType> selectAll();

    int query(TemplateType templateType);

    int updateBatch(List<TemplateType> templateList);

    List<TemplateType> queryByOrder(Map<String, Object> param);

    /**
     * Returns an int for a type id; getSonTypes returns a list of TemplateType for the same kind
     * of id.
     */
    int getPtypeId(int typeId);

    List<TemplateType> getSonTypes(int typeId);

    /**
     * Counts by name together with a parent id, both passed in the map.
     */
    int countByNameAndPid(Map<String,Object> param);

    int renameType(Map<String,Object> param);

    void update(Map<String,Object> param);
    
}
