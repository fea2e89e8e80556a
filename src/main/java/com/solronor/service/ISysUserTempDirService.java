package com.solronor.service;

import com.solronor.entity.SysUserTempDir;

import java.util.List;
import java.util.Map;

/**
 * Declares lookup and deletion of SysUserTempDir records by their own id, by user id or by tempdir
 * id. It also declares insertion and a map-filtered listing.
 */
public interface ISysUserTempDirService {
	SysUserTempDir getById(int id);
	
	List<SysUserTempDir> getAllList();
	
	List<SysUserTempDir> getListByUserId(int userId);
	
	List<SysUserTempDir> getListByTempdirId(int tempdirId);
	
	void addSysUserTempDir(SysUserTempDir sysUserTempDir);
	
	void deleteById(int id);
	
	void deleteByUserId(int userId);
	
	void deleteByTempdirId(int tempdirId);
	
	/**
	 * Takes the entity itself rather than separate ints, unlike the other delete methods.
	 */
	void deleteByUserIdAndTempId(SysUserTempDir sysUserTempDir);
	
	List<SysUserTempDir> getListByUserIdAndName(Map<String, Object> params);
}
