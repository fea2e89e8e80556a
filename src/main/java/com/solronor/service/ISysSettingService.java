/*
 * Declares saving and updating SysSetting records, plus listing, counting and deletion, each
 * scoped to one company id.
 */
package com.solronor.service;

import com.solronor.entity.SysSetting;

import java.util.List;

public interface ISysSettingService {

	int saveSetting(SysSetting sysSetting);

	int updateSetting(SysSetting sysSetting);

	void deleteByCompanyId(int companyId);
	
	List<SysSetting> list(int companyId);

	int getcount(int companyId);

}
