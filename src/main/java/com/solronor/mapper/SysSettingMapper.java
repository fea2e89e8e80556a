/*
 * Saves, updates, lists and counts the SysSetting records of one company, and deletes all of a
 * company's settings.
 */
package com.solronor.mapper;

import com.solronor.entity.SysSetting;

import java.util.List;

public interface SysSettingMapper {

    public int saveSetting(SysSetting conf);

    public int updateSetting(SysSetting conf);

    public void deleteByCompanyId(int companyId);

    public List<SysSetting> list(int companyId);

    public int getcount(int companyId);


}
