/*
 * Declares saving, map-filtered lookup and updating of SysTemplateCache entries. Removal can cover
 * everything, the entries for one template id, or those matching a list of SerNum strings.
 */
package com.solronor.service;

import com.solronor.entity.SysTemplateCache;

import java.util.List;
import java.util.Map;

public interface ISysTemplateCacheService {

	int saveSysCache(SysTemplateCache sysTemplateCache);

	List<SysTemplateCache> getSysCacheByParam(Map<String, Object> params);

	int updateSysCache(SysTemplateCache sysTemplateCache);

	int deleteAll();

	int deleteByTemplateId(int templateId);

	int deleteBySerNum(List<String> serNumList);
}
