/*
 * Declares sync log operations: save one, list all, count by task id or by a parameter map, and
 * list entries matching that same kind of map.
 */
package com.solronor.mapper;

import com.solronor.entity.SysSynLog;

import java.util.List;
import java.util.Map;

public interface SysSynLogMapper {

    public int saveSynLog(SysSynLog sysSynLog);

    public List<SysSynLog> listSynLogs();

    public int countSynLogs(int taskId);

    public int countSynLogs2(Map<String,Object> param);

    public List<SysSynLog> listLogsByParam(Map<String,Object> param);

}
