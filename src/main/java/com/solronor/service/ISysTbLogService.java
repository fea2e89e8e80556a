/*
 * Declares saving SysTbLog entries, counting and listing them through a parameter map, and
 * clearing them per company.
 */
package com.solronor.service;

import com.solronor.entity.SysTbLog;

import java.util.List;
import java.util.Map;

public interface ISysTbLogService {

	int saveTbLog(SysTbLog sysTbLog);

	int countByParam(Map<String, Object> params);

	List<SysTbLog> listLogsByParam(Map<String, Object> params);
	
	void clearLogs(int companyId);
}
