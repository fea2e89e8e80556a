/*
 * Declares table log operations: save one entry, count and list entries with a parameter map, and
 * clear logs for a company id.
 */
package com.solronor.mapper;

import com.solronor.entity.SysTbLog;

import java.util.List;
import java.util.Map;

public interface SysTbLogMapper {

    /**
     * 插入方法
     * @param sysTbLog
     */
    public int saveTbLog(SysTbLog sysTbLog);

    public int countByParam(Map<String,Object> param);

    public List<SysTbLog> listByParam(Map<String,Object> param);

    public void clearLogs(int companyId);
}
