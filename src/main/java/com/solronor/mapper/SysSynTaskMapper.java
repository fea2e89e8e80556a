/*
 * Declares sync task operations: save, update, list all, delete by id, count per company, list by
 * a parameter map, and clear logs for a company id.
 */
package com.solronor.mapper;

import com.solronor.entity.SysSynTask;

import java.util.List;
import java.util.Map;

public interface SysSynTaskMapper {

    public int saveSynTask(SysSynTask task);

    public int updateSynTask(SysSynTask task);

    public List<SysSynTask> listSynTasks();

    public int deleteSynTaskById(int id);

    public int countSynTasks(int companyId);

    public List<SysSynTask> listTasksByParam(Map<String,Object> param);

    /**
     * Returns a list even though it takes a single id, so callers must handle an empty list or
     * more than one element.
     */
    public List<SysSynTask> getSynTaskById(int id);

    void clearLogs(int companyId);

}
