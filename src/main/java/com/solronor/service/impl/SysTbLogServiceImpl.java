/*
 * Spring service that passes each log call straight to the injected SysTbLogMapper and returns its
 * result unchanged. The calls are saving one entry, counting or listing entries by a parameter
 * map, and clearing one company's entries.
 */
package com.solronor.service.impl;

import com.solronor.entity.SysTbLog;
import com.solronor.mapper.SysTbLogMapper;
import com.solronor.service.ISysTbLogService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SysTbLogServiceImpl implements ISysTbLogService{

	/**
	 * Field injection by type; with Spring's default required flag, startup fails if no
	 * SysTbLogMapper bean exists.
	 */
	@Autowired
	SysTbLogMapper sysTbLogDao;
	
	@Override
	public int saveTbLog(SysTbLog sysTbLog) {
		return sysTbLogDao.saveTbLog(sysTbLog);
	}

	@Override
	public int countByParam(Map<String, Object> param) {
		return sysTbLogDao.countByParam(param);
	}

	@Override
	public List<SysTbLog> listLogsByParam(Map<String, Object> param) {
		return sysTbLogDao.listByParam(param);
	}

	@Override
	public void clearLogs(int companyId) {
		sysTbLogDao.clearLogs(companyId);
	}


}
