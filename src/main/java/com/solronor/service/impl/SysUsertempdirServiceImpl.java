/*
 * Manages rows keyed by a user id and a temp-directory id, with lookups and deletes by row id, by
 * user, by temp directory, or by the pair. Each method is one call to SysUsertempdirMapper. No
 * transaction is declared on the class. The write methods return nothing, so callers learn neither
 * how many rows changed nor whether any matched.
 */
package com.solronor.service.impl;

import com.solronor.entity.SysUserTempDir;
import com.solronor.mapper.SysUsertempdirMapper;
import com.solronor.service.ISysUserTempDirService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(value = "sysUsertempdirService")
public class SysUsertempdirServiceImpl implements ISysUserTempDirService {

    @Autowired
    private SysUsertempdirMapper sysUsertempdirMapper;

    @Override
    public SysUserTempDir getById(int id) {
        return sysUsertempdirMapper.getById(id);
    }

    @Override
    public List<SysUserTempDir> getAllList() {
        return sysUsertempdirMapper.getAllList();
    }

    @Override
    public List<SysUserTempDir> getListByUserId(int userId) {
        return sysUsertempdirMapper.getListByUserId(userId);
    }

    @Override
    public List<SysUserTempDir> getListByTempdirId(int tempdirId) {
        // This lookup is the reverse of getListByUserId: it lists every row for one temp directory
        // across all users.
        return sysUsertempdirMapper.getListByTempdirId(tempdirId);
    }

    @Override
    public void addSysUserTempDir(SysUserTempDir sysUserTempDir) {
        sysUsertempdirMapper.addSysUserTempDir(sysUserTempDir);
    }

    @Override
    public void deleteById(int id) {
        sysUsertempdirMapper.deleteById(id);
    }

    @Override
    public void deleteByUserId(int userId) {
        sysUsertempdirMapper.deleteByUserId(userId);
    }

    @Override
    public void deleteByTempdirId(int tempdirId) {
        // Removes every row for one tempdirId whatever its user, the counterpart of
        // deleteByUserId.
        sysUsertempdirMapper.deleteByTempdirId(tempdirId);
    }

    @Override
    public void deleteByUserIdAndTempId(SysUserTempDir sysUserTempDir) {
        // Takes a whole SysUserTempDir rather than two ints. The mapper reads the key fields it
        // matches on from that object.
        sysUsertempdirMapper.deleteByUserIdAndTempId(sysUserTempDir);
    }

    @Override
    public List<SysUserTempDir> getListByUserIdAndName(Map<String, Object> params) {
        // The params keys pass through unchecked to the mapper's query.
        return sysUsertempdirMapper.getListByUserIdAndName(params);
    }
}
