/*
 * Gives per-user directory records a service layer for reading, adding, updating and deleting
 * them. Reads go by row id, by user, or by user plus a template-name filter. Each operation is a
 * single call to SysUserdirMapper, with no added logic and no transaction declared on the class.
 */
package com.solronor.service.impl;

import com.solronor.entity.SysUserdir;
import com.solronor.mapper.SysUserdirMapper;
import com.solronor.service.ISysUserdirService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(value = "sysUserdirService")
public class SysUserdirServiceImpl implements ISysUserdirService {

    /**
     * The injected mapper is the only field, so the service holds no state of its own between
     * calls.
     */
    @Autowired
    private SysUserdirMapper sysUserdirMapper;

    @Override
    public SysUserdir getById(int id) {
        return sysUserdirMapper.getById(id);
    }

    @Override
    public List<SysUserdir> getAllList() {
        return sysUserdirMapper.getAllList();
    }

    @Override
    public List<SysUserdir> getListByUserId(int userId) {
        return sysUserdirMapper.getListByUserId(userId);
    }

    @Override
    public List<SysUserdir> getListByUserIdAndTempName(Map<String, Object> param) {
        // The filter keys inside param are whatever the mapper's query reads; nothing here
        // validates them.
        return sysUserdirMapper.getListByUserIdAndTempName(param);
    }

    @Override
    public void addSysUserdir(SysUserdir sysUserdir) {
        // Writes return void, so the caller gets no affected-row count and an update or delete
        // that matches nothing goes unnoticed.
        sysUserdirMapper.addSysUserdir(sysUserdir);
    }

    @Override
    public void updateSysUserdir(SysUserdir sysUserdir) {
        sysUserdirMapper.updateSysUserdir(sysUserdir);
    }

    @Override
    public void deleteById(int id) {
        sysUserdirMapper.deleteById(id);
    }

    @Override
    public void deleteByUserId(int userId) {
        // This deletes by user id rather than row id, so one call can remove several rows
        // belonging to the same user.
        sysUserdirMapper.deleteByUserId(userId);
    }
}
