/*
 * Declares operations on SysMobileUserdir records: lookup by id or user id, add, update, and
 * deletion by id or by user id.
 */
package com.solronor.service;

import com.solronor.entity.SysMobileUserdir;

import java.util.List;

public interface ISysMobileUserdirService {
	SysMobileUserdir getById(int id);
	
	List<SysMobileUserdir> getAllList();
	
	List<SysMobileUserdir> getListByUserId(int userId);
	
	void addSysMobileUserdir(SysMobileUserdir sysMobileUserdir);
	
	void updateSysMobileUserdir(SysMobileUserdir sysMobileUserdir);
	
	void deleteById(int id);
	
	void deleteByUserId(int userId);
}
