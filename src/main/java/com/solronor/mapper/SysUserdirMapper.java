/*
 * Reads, adds, updates and deletes SysUserdir records by record id or user id, and lists a user's
 * records filtered through a parameter map.
 */
package com.solronor.mapper;

import com.solronor.entity.SysUserdir;

import java.util.List;
import java.util.Map;

public interface SysUserdirMapper {

    SysUserdir getById(int id);

    List<SysUserdir> getAllList();

    List<SysUserdir> getListByUserId(int userId);

    List<SysUserdir> getListByUserIdAndTempName(Map<String,Object> param);

    void addSysUserdir(SysUserdir userdir);

    void updateSysUserdir(SysUserdir userdir);

    void deleteById(int id);

    void deleteByUserId(int userId);

}
