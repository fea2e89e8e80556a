/*
 * Adds, reads and deletes SysUserTempDir records by record id, user id or tempdir id, deletes by
 * user and temp id together from one record argument, and lists a user's records by name through a
 * parameter map.
 */
package com.solronor.mapper;

import com.solronor.entity.SysUserTempDir;

import java.util.List;
import java.util.Map;

public interface SysUsertempdirMapper {

    SysUserTempDir getById(int id);

    List<SysUserTempDir> getAllList();

    List<SysUserTempDir> getListByUserId(int userId);

    List<SysUserTempDir> getListByTempdirId(int tempdirId);

    void addSysUserTempDir(SysUserTempDir userTempDir);

    void deleteById(int id);

    void deleteByUserId(int userId);

    void deleteByTempdirId(int tempdirId);

    void deleteByUserIdAndTempId(SysUserTempDir userTempDir);

    List<SysUserTempDir> getListByUserIdAndName(Map<String,Object> param);

}
