/*
 * Saves, reads by id and updates SysTemplateCount records.
 */
package com.solronor.mapper;

import com.solronor.entity.SysTemplateCount;

public interface SysTemplateCountMapper {

    int saveSysTemplateCount(SysTemplateCount templateCount);

    SysTemplateCount query(int id);

    void update(SysTemplateCount count);

}
