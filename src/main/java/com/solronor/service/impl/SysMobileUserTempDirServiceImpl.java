/*
 * Spring service over SysMobileUsertempdirMapper, forwarding each call for SysMobileUserTempDir
 * rows unchanged. Lookups and deletes are keyed by id, by userId or by tempdirId. It also offers
 * one delete that takes a whole entity and a search that takes a params map. No method adds checks
 * or a transaction, so a change built from several of these calls is not atomic here.
 */
package com.solronor.service.impl;

import com.solronor.entity.SysMobileUserTempDir;
import com.solronor.mapper.SysMobileUsertempdirMapper;
import com.solronor.service.ISysMobileUserTempDirService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SysMobileUserTempDirServiceImpl implements ISysMobileUserTempDirService {

    @Autowired
    private SysMobileUsertempdirMapper sysMobileUsertempdirMapper;

    @Override
    public SysMobileUserTempDir getById(int id) {
        return sysMobileUsertempdirMapper.getById(id);
    }

    @Override
    public List<SysMobileUserTempDir> getAllList() {
        return sysMobileUsertempdirMapper.getAllList();
    }

    /**
     * getListByUserId and getListByTempdirId select from the two opposite keys, so the same row
     * can appear in both lists.
     */
    @Override
    public List<SysMobileUserTempDir> getListByUserId(int userId) {
        return sysMobileUsertempdirMapper.getListByUserId(userId);
    }

    @Override
    public List<SysMobileUserTempDir> getListByTempdirId(int tempdirId) {
        return sysMobileUsertempdirMapper.getListByTempdirId(tempdirId);
    }

    @Override
    public void addSysMobileUserTempDir(SysMobileUserTempDir sysMobileUserTempDir) {
        sysMobileUsertempdirMapper.addSysMobileUserTempDir(sysMobileUserTempDir);
    }

    @Override
    public void deleteById(int id) {
        sysMobileUsertempdirMapper.deleteById(id);
    }

    /**
     * deleteByUserId removes every row for the user, whereas deleteByUserIdAndTempId narrows by a
     * second key and leaves the user's other rows in place.
     */
    @Override
    public void deleteByUserId(int userId) {
        sysMobileUsertempdirMapper.deleteByUserId(userId);
    }

    @Override
    public void deleteByTempdirId(int tempdirId) {
        sysMobileUsertempdirMapper.deleteByTempdirId(tempdirId);
    }

    /**
     * The whole entity is handed to the mapper, so the mapper reads the keys from the object's
     * fields, and the caller must set both before calling.
     */
    @Override
    public void deleteByUserIdAndTempId(SysMobileUserTempDir sysMobileUserTempDir) {
        sysMobileUsertempdirMapper.deleteByUserIdAndTempId(sysMobileUserTempDir);
    }

    /**
     * The params map keys must match those the mapper query reads; a wrong or missing key is not
     * caught here.
     */
    @Override
    public List<SysMobileUserTempDir> getListByUserIdAndName(Map<String, Object> params) {
        return sysMobileUsertempdirMapper.getListByUserIdAndName(params);
    }
}
