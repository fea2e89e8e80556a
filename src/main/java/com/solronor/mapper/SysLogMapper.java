/*
 * Saves SysLog entries, lists them all or by a parameter map with a matching count, and clears the
 * logs of one company.
 */
package com.solronor.mapper;

import com.solronor.entity.SysLog;

import java.util.List;
import java.util.Map;

public interface SysLogMapper {
    /**
     * 插入方法
     * @param sysLog
     */
    public int saveLog(SysLog sysLog);

    public List<SysLog> listLogs();

    public int countByParam(Map<String,Object> param);

    public List<SysLog> listByParam(Map<String,Object> param);

    public void clearLogs(int companyId);

}
