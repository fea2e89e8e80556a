/*
 * Loads and updates the single SysInfo record; load takes no key.
 */
package com.solronor.mapper;

import com.solronor.entity.SysInfo;

public interface SysInfoMapper {
    //更新系统配置
    int modifySysInfo(SysInfo info);

    SysInfo load();
}
