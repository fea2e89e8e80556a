/*
 * Declares save, update and deletion by id of SysDs records; count and list take the same
 * String-keyed map type.
 */
package com.solronor.service;

import com.solronor.entity.SysDs;

import java.util.List;
import java.util.Map;

public interface ISysDsService {

	int save(SysDs sysDs);

	int update(SysDs sysDs);

	int count(Map<String, Object> params);

	List<SysDs> list(Map<String, Object> params);
	
	void del(int id);
}
