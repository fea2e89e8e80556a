/*
 * Saves SysTemplateRecord entries, lists and counts them by a parameter map, and reads or deletes
 * one by id.
 */
package com.solronor.mapper;

import com.solronor.entity.SysTemplateRecord;

import java.util.List;
import java.util.Map;

public interface SysTemplateRecordMapper {

    int saveSysRecord(SysTemplateRecord sysTemplateRecord);

    List<SysTemplateRecord> listRecords(Map<String,Object> param);

    int count(Map<String,Object> param);

    SysTemplateRecord query(int id);

    void del(int id);

}
