/*
 * Spring service forwarding save, update, count, list and del for SysDs to SysDsMapper unchanged.
 * count and list both take a params map, which the mapper queries read.
 */
package com.solronor.service.impl;

import com.solronor.entity.SysDs;
import com.solronor.mapper.SysDsMapper;
import com.solronor.service.ISysDsService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SysDsServiceImpl implements ISysDsService {

    @Autowired
    private SysDsMapper sysDsMapper;

    @Override
    public int save(SysDs sysDs) {
        return sysDsMapper.save(sysDs);
    }

    @Override
    public int update(SysDs sysDs) {
        return sysDsMapper.update(sysDs);
    }

    @Override
    public int count(Map<String, Object> params) {
        return sysDsMapper.count(params);
    }

    @Override
    public List<SysDs> list(Map<String, Object> params) {
        return sysDsMapper.list(params);
    }

    /**
     * del returns nothing, so callers cannot tell from it whether a row was removed.
     */
    @Override
    public void del(int id) {
        sysDsMapper.del(id);
    }
}
