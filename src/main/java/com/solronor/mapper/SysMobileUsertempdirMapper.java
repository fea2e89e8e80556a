/*
 * Adds, reads and deletes SysMobileUserTempDir records by record id, user id or tempdir id,
 * deletes by user and temp id together from one record argument, and lists a user's records by
 * name through a parameter map.
 */
package com.solronor.mapper;

import com.solronor.entity.SysMobileUserTempDir;

import java.util.List;
import java.util.Map;

public interface SysMobileUsertempdirMapper {

    SysMobileUserTempDir getById(int id);

    List<SysMobileUserTempDir> getAllList();

    List<SysMobileUserTempDir> getListByUserId(int userId);

    List<SysMobileUserTempDir> getListByTempdirId(int tempdirId);

    void addSysMobileUserTempDir(SysMobileUserTempDir userTempDir);

    void deleteById(int id);

    void deleteByUserId(int userId);

    void deleteByTempdirId(int tempdirId);

    void deleteByUserIdAndTempId(SysMobileUserTempDir userTempDir);

    List<SysMobileUserTempDir> getListByUserIdAndName(Map<String,Object> param);

}
