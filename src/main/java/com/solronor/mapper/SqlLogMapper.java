/*
 * Declares storage for SQL log entries: save one, count and list entries using a map of
 * parameters, and delete by a user id.
 */
package com.solronor.mapper;

import com.solronor.entity.SqlLog;

import java.util.List;
import java.util.Map;

public interface SqlLogMapper {

    /**
     * 插入方法
     * @param sqlLog
     */
    public void save(SqlLog sqlLog);


    public int countLogs(Map<String,Object> param);

    public List<SqlLog> listLogs(Map<String,Object> param);

    public void delete(int userId);

}
