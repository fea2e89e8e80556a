/*
 * Company-scoped settings service: each method hands its argument to SysSettingMapper and returns
 * the mapper's result. Company filtering and counting therefore happen in the mapper's queries.
 */
package com.solronor.service.impl;

import com.solronor.entity.SysSetting;
import com.solronor.mapper.SysSettingMapper;
import com.solronor.service.ISysSettingService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SysSettingServiceImpl implements ISysSettingService {

    @Autowired
    private SysSettingMapper sysSettingMapper;

    /**
     * Both save and update return the mapper's int result without checking it.
     */
    @Override
    public int saveSetting(SysSetting sysSetting) {
        return sysSettingMapper.saveSetting(sysSetting);
    }

    @Override
    public int updateSetting(SysSetting sysSetting) {
        return sysSettingMapper.updateSetting(sysSetting);
    }

    @Override
    public void deleteByCompanyId(int companyId) {
        // Filters by company id rather than record id; which rows go is set by the mapper's delete
        // statement.
        sysSettingMapper.deleteByCompanyId(companyId);
    }

    @Override
    public List<SysSetting> list(int companyId) {
        return sysSettingMapper.list(companyId);
    }

    @Override
    public int getcount(int companyId) {
        return sysSettingMapper.getcount(companyId);
    }
}
