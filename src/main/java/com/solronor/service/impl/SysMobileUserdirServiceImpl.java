/*
 * Service layer for per-user mobile directory records that forwards each read, insert, update and
 * delete straight to the injected SysMobileUserdirMapper. It adds no checks, caching or
 * transaction handling of its own. Records are looked up either by record id or by user id, and
 * results are whatever the mapper returns.
 */
package com.solronor.service.impl;

import com.solronor.entity.SysMobileUserdir;
import com.solronor.mapper.SysMobileUserdirMapper;
import com.solronor.service.ISysMobileUserdirService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SysMobileUserdirServiceImpl implements ISysMobileUserdirService {

    /**
     * Filled in by Spring after construction, so an instance not created by Spring fails on a null
     * mapper in every method.
     */
    @Autowired
    private SysMobileUserdirMapper sysMobileUserdirMapper;

    @Override
    public SysMobileUserdir getById(int id) {
        return sysMobileUserdirMapper.getById(id);
    }

    @Override
    public List<SysMobileUserdir> getAllList() {
        return sysMobileUserdirMapper.getAllList();
    }

    @Override
    public List<SysMobileUserdir> getListByUserId(int userId) {
        return sysMobileUserdirMapper.getListByUserId(userId);
    }

    @Override
    public void addSysMobileUserdir(SysMobileUserdir sysMobileUserdir) {
        sysMobileUserdirMapper.addSysMobileUserdir(sysMobileUserdir);
    }

    @Override
    public void updateSysMobileUserdir(SysMobileUserdir sysMobileUserdir) {
        sysMobileUserdirMapper.updateSysMobileUserdir(sysMobileUserdir);
    }

    @Override
    public void deleteById(int id) {
        sysMobileUserdirMapper.deleteById(id);
    }

    @Override
    public void deleteByUserId(int userId) {
        sysMobileUserdirMapper.deleteByUserId(userId);
    }
}
