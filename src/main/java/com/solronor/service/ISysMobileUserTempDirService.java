package com.solronor.service;

import com.solronor.entity.SysMobileUserTempDir;

import java.util.List;
import java.util.Map;

/**
 * Declares lookup and deletion of SysMobileUserTempDir records by their own id, by user id or by
 * tempdir id. It also declares insertion and a map-filtered listing.
 */
public interface ISysMobileUserTempDirService {
	SysMobileUserTempDir getById(int id);
	
	List<SysMobileUserTempDir> getAllList();
	
	List<SysMobileUserTempDir> getListByUserId(int userId);
	
	List<SysMobileUserTempDir> getListByTempdirId(int tempdirId);
	
	void addSysMobileUserTempDir(SysMobileUserTempDir sysMobileUserTempDir);
	
	void deleteById(int id);
	
	void deleteByUserId(int userId);
	
	void deleteByTempdirId(int tempdirId);
	
	/**
	 * Takes the entity itself, unlike the other delete methods, which each take a single int.
	 */
	void deleteByUserIdAndTempId(SysMobileUserTempDir sysMobileUserTempDir);
	
	List<SysMobileUserTempDir> getListByUserIdAndName(Map<String, Object> params);
}
