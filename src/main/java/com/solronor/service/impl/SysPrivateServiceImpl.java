/*
 * Passes private-key record saves, listings and deletions through to SysPrivateMapper unchanged.
 */
package com.solronor.service.impl;

import com.solronor.entity.SysPrivateKey;
import com.solronor.mapper.SysPrivateMapper;
import com.solronor.service.ISysPrivateService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SysPrivateServiceImpl implements ISysPrivateService {

    @Autowired
    private SysPrivateMapper sysPrivateMapper;

    /**
     * Returns the mapper's int result as is; whether it is a row count or a generated id is
     * decided by the mapper.
     */
    @Override
    public int save(SysPrivateKey sysPrivateKey) {
        return sysPrivateMapper.save(sysPrivateKey);
    }

    @Override
    public List<SysPrivateKey> list() {
        return sysPrivateMapper.list();
    }

    @Override
    public void del(int id) {
        sysPrivateMapper.del(id);
    }
}
