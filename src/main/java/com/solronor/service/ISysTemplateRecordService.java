/*
 * Declares saving, loading by id and deleting SysTemplateRecord entries, plus listing and counting
 * that take the same parameter-map type.
 */
package com.solronor.service;

import com.solronor.entity.SysTemplateRecord;

import java.util.List;
import java.util.Map;

public interface ISysTemplateRecordService {

	int saveSysRecord(SysTemplateRecord sysTemplateRecord);

	List<SysTemplateRecord> listRecords(Map<String, Object> params);

	int count(Map<String, Object> params);

	SysTemplateRecord query(int id);

	void del(int id);

}
