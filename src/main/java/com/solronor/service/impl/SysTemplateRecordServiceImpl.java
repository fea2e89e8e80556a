/*
 * Stores and looks up template operation records by passing each call straight to
 * SysTemplateRecordMapper. The params maps go through untouched, so the keys they must hold are
 * fixed by the mapper's queries. The class declares no @Transactional, so each call runs in
 * whatever transaction the caller already has.
 */
package com.solronor.service.impl;

import com.solronor.entity.SysTemplateRecord;
import com.solronor.mapper.SysTemplateRecordMapper;
import com.solronor.service.ISysTemplateRecordService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
* @类名称：SysTemplateRecordServiceImpl
* @类描述： 模板操作记录管理
 */
@Service
public class SysTemplateRecordServiceImpl implements ISysTemplateRecordService {
	
	@Autowired
	SysTemplateRecordMapper sysTemplateRecordMapper;
	
	@Override
	public int saveSysRecord(SysTemplateRecord sysTemplateRecord) {
		return sysTemplateRecordMapper.saveSysRecord(sysTemplateRecord);
	}

	@Override
	public List<SysTemplateRecord> listRecords(Map<String, Object> params) {
		return sysTemplateRecordMapper.listRecords(params);
	}

	@Override
	public int count(Map<String, Object> params) {
		// count takes the same kind of params map as listRecords, so one filter map can be handed
		// to both.
		return sysTemplateRecordMapper.count(params);
	}

	@Override
	public SysTemplateRecord query(int id) {
		return sysTemplateRecordMapper.query(id);
	}

	@Override
	public void del(int id) {
		// Deletion is void, so removing an id that does not exist fails silently here.
		sysTemplateRecordMapper.del(id);
	}

}
