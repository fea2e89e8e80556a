/*
 * Saves SysPrivateKey records, lists them all, and deletes them by id.
 */
package com.solronor.service;

import com.solronor.entity.SysPrivateKey;

import java.util.List;

public interface ISysPrivateService {

	int save(SysPrivateKey sysPrivateKey);

	List<SysPrivateKey> list();

	void del(int id);

}
