/*
 * Saves, updates and queries SysTemplateCache entries by a parameter map, and deletes them all, by
 * template id, or for a list of serNum strings.
 */
package com.solronor.mapper;

import com.solronor.entity.SysTemplateCache;

import java.util.List;
import java.util.Map;

public interface SysTemplateCacheMapper {

    public int saveSysCache(SysTemplateCache cache);

    public List<SysTemplateCache> getSysCacheByParam(Map<String,Object> param);

    public int updateSysCache(SysTemplateCache cache);

    public int deleteAll();

    public int deleteByTemplateId(int templateId);

    public int deleteBySerNum(List<String> serNums);

}
