/*
 * Spring service for template types that forwards every call unchanged to the injected
 * TemplateTypeMapper and returns the mapper's result as is. It holds no state besides that mapper
 * and adds no checks of its own, so empty results, missing ids and failures come straight from the
 * mapper.
 */
package com.solronor.service.impl;

import com.solronor.entity.TemplateType;
import com.solronor.mapper.TemplateTypeMapper;
import com.solronor.service.ITemplateTypeService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TemplateTypeServiceImpl implements ITemplateTypeService {
    /**
     * Filled by Spring field injection; an instance created with new outside the container has a
     * null mapper, and every method would then throw NullPointerException.
     */
    @Autowired
    TemplateTypeMapper templateTypeMapper;

    @Override
    public int save(TemplateType tplType) {
        return this.templateTypeMapper.save(tplType);
    }

    @Override
    public int modify(TemplateType tplType) {
        return this.templateTypeMapper.modify(tplType);
    }

    @Override
    public int remove(int id) {
        return this.templateTypeMapper.remove(id);
    }

    @Override
    public TemplateType load(int id) {
        return this.templateTypeMapper.load(id);
    }

    @Override
    public List<TemplateType> queryAll(int userId) {
        return this.templateTypeMapper.queryAll(userId);
    }

    @Override
    public List<TemplateType> selectAll() {
        return this.templateTypeMapper.selectAll();
    }

    @Override
    public int query(TemplateType tplType) {
        return this.templateTypeMapper.query(tplType);
    }

    @Override
    public int updateBatch(List<TemplateType> templateTypes) {
        return this.templateTypeMapper.updateBatch(templateTypes);
    }

    @Override
    public List<TemplateType> queryByOrder(Map<String, Object> param) {
        return this.templateTypeMapper.queryByOrder(param);
    }

    @Override
    public int getPtypeId(int typeId) {
        return this.templateTypeMapper.getPtypeId(typeId);
    }

    @Override
    public List<TemplateType> getSonTypes(int pTypeId) {
        return this.templateTypeMapper.getSonTypes(pTypeId);
    }

    /**
     * Parameters travel as a plain map, so the keys must match what the mapper expects; a wrong
     * key is not caught at compile time.
     */
    @Override
    public int countByNameAndPid(Map<String, Object> params) {
        return this.templateTypeMapper.countByNameAndPid(params);
    }

    @Override
    public int renameType(Map<String, Object> param) {
        return this.templateTypeMapper.renameType(param);
    }

    /**
     * Returns nothing, so callers get no affected-row count here as they do from modify and
     * renameType.
     */
    @Override
    public void update(Map<String, Object> param) {
        this.templateTypeMapper.update(param);
    }
}
