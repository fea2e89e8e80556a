package com.solronor.service;

import com.solronor.entity.SysUserdir;

import java.util.List;
import java.util.Map;

/**
 * Declares operations on SysUserdir records: lookup by id or user id, add, update, and deletion by
 * id or by user id.
 */
public interface ISysUserdirService {
	SysUserdir getById(int id);
	
	List<SysUserdir> getAllList();
	
	List<SysUserdir> getListByUserId(int userId);
	
	/**
	 * Filters by a String-keyed map instead of the single user id that getListByUserId takes.
	 */
	List<SysUserdir> getListByUserIdAndTempName(Map<String, Object> params);
	
	void addSysUserdir(SysUserdir sysUserdir);
	
	void updateSysUserdir(SysUserdir sysUserdir);
	
	void deleteById(int id);
	
	void deleteByUserId(int userId);
}
