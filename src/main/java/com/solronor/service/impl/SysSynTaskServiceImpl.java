/*
 * Exposes sync-task records through a Spring service. Each method forwards its call unchanged to
 * SysSynTaskMapper and returns the mapper's int or list as it comes back.
 */
package com.solronor.service.impl;

import com.solronor.entity.SysSynTask;
import com.solronor.mapper.SysSynTaskMapper;
import com.solronor.service.ISysSynTaskService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The class-level read-write transaction wraps every public method, so each call's mapper work
 * commits or rolls back as one unit.
 */
@Service(value = "sysSynTaskService")
@Transactional(readOnly = false)
public class SysSynTaskServiceImpl implements ISysSynTaskService {
	
	@Autowired
	private SysSynTaskMapper sysSynTaskMapper;
	
	@Override
	public int saveSynTask(SysSynTask sysSynTask) throws Exception {
		// The int result comes straight from the mapper; no check or mapping is applied to it
		// here.
		return sysSynTaskMapper.saveSynTask(sysSynTask);
	}

	@Override
	public int updateSynTask(SysSynTask sysSynTask) throws Exception {
		return sysSynTaskMapper.updateSynTask(sysSynTask);
	}

	@Override
	public List<SysSynTask> listSynTasks() throws Exception {
		return sysSynTaskMapper.listSynTasks();
	}

	@Override
	public int deleteSynTaskById(int id) throws Exception {
		return sysSynTaskMapper.deleteSynTaskById(id);
	}

	@Override
	public int countSynTasks(int companyId) throws Exception {
		// The count is scoped by company id, not by any task field, so tasks from other companies
		// are never included.
		return sysSynTaskMapper.countSynTasks(companyId);
	}

	@Override
	public List<SysSynTask> listTasksByParam(Map<String, Object> param) {
		return sysSynTaskMapper.listTasksByParam(param);
	}

	@Override
	public List<SysSynTask> getSynTaskById(int id) {
		return sysSynTaskMapper.getSynTaskById(id);
	}

	@Override
	public void clearLogs(int companyId) {
		// The method returns nothing, so the caller cannot tell whether any log rows matched
		// companyId.
		sysSynTaskMapper.clearLogs(companyId);
		
	}

}
