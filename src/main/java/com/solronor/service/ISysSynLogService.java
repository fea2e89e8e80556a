/*
 * Declares saving SysSynLog entries and reading them back, either listing all of them or filtering
 * by a parameter map.
 */
package com.solronor.service;

import com.solronor.entity.SysSynLog;

import java.util.List;
import java.util.Map;

public interface ISysSynLogService {

	int saveSynLog(SysSynLog sysSynLog);

	List<SysSynLog> listSynLogs();

	int countSynLogs(int taskId);
	/**
	 * Counts by a parameter map instead of by a single task id as countSynLogs does.
	 */
	int countSynLogs2(Map<String, Object> params);

	List<SysSynLog> listLogsByParam(Map<String, Object> params);
	

}
