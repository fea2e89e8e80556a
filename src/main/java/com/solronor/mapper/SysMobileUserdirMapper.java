/*
 * Reads, adds, updates and deletes SysMobileUserdir records, either one at a time by id or all
 * those of one user id.
 */
package com.solronor.mapper;

import com.solronor.entity.SysMobileUserdir;

import java.util.List;

public interface SysMobileUserdirMapper {

    SysMobileUserdir getById(int id);

    List<SysMobileUserdir> getAllList();

    List<SysMobileUserdir> getListByUserId(int userId);

    void addSysMobileUserdir(SysMobileUserdir userdir);

    void updateSysMobileUserdir(SysMobileUserdir userdir);

    void deleteById(int id);

    void deleteByUserId(int userId);

}
