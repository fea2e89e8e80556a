/*
 * Declares persistence of SysSynTask records: save, update, list, delete by id, count per company,
 * parameter-map queries and a per-company clear.
 */
package com.solronor.service;

import com.solronor.entity.SysSynTask;

import java.util.List;
import java.util.Map;

public interface ISysSynTaskService {

	/**
	 * These first five methods declare a checked Exception, so callers must handle or rethrow it;
	 * the last three do not.
	 */
	int saveSynTask(SysSynTask sysSynTask) throws Exception;

	int updateSynTask(SysSynTask sysSynTask) throws Exception;

	List<SysSynTask> listSynTasks() throws Exception;

	int deleteSynTaskById(int taskId) throws Exception;

	int countSynTasks(int companyId) throws Exception;

	List<SysSynTask> listTasksByParam(Map<String, Object> params);

	List<SysSynTask> getSynTaskById(int id);

	void clearLogs(int companyId);

}
