/*
 * Declares saving and listing system log entries, counting and listing them by a parameter map,
 * and clearing them per company.
 */
package com.solronor.service;

import com.solronor.entity.SysLog;

import java.util.List;
import java.util.Map;

public interface ISysLogService {

	int saveLog(SysLog sysLog);

	List<SysLog> listLogs();

	int countByParam(Map<String, Object> params);

	List<SysLog> listLogsByParam(Map<String, Object> params);
	
	void clearLogs(int companyId);

}
