/*
 * Spring service for the cache of reports generated from templates, as the class comment says.
 * Each method hands its argument to the matching SysTemplateCacheMapper method and returns the
 * mapper's count or list unchanged. No method here adds a transaction or checks its input.
 */
package com.solronor.service.impl;

import com.solronor.entity.SysTemplateCache;
import com.solronor.mapper.SysTemplateCacheMapper;
import com.solronor.service.ISysTemplateCacheService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
* @类名称：SysTemplateCacheServiceImpl
* @类描述： 模板生成报表缓存
 */
@Service
public class SysTemplateCacheServiceImpl implements ISysTemplateCacheService {

	@Autowired
	SysTemplateCacheMapper sysTemplateCacheMapper; 
	@Override
	public int saveSysCache(SysTemplateCache sysTemplateCache) {
		return sysTemplateCacheMapper.saveSysCache(sysTemplateCache);
	}

	@Override
	public List<SysTemplateCache> getSysCacheByParam(Map<String, Object> params) {
		return sysTemplateCacheMapper.getSysCacheByParam(params);
	}

	@Override
	public int updateSysCache(SysTemplateCache sysTemplateCache) {
		return sysTemplateCacheMapper.updateSysCache(sysTemplateCache);
	}

	/**
	 * Takes no filter, unlike deleteByTemplateId and deleteBySerNum, so its scope is exactly that
	 * of the mapper's delete-all statement.
	 */
	@Override
	public int deleteAll() {
		return sysTemplateCacheMapper.deleteAll();
	}

	@Override
	public int deleteByTemplateId(int templateId) {
		return sysTemplateCacheMapper.deleteByTemplateId(templateId);
	}

	/**
	 * The serial-number list goes to the mapper as is; what a null or empty list does depends only
	 * on the mapper statement.
	 */
	@Override
	public int deleteBySerNum(List<String> serNums) {
		return sysTemplateCacheMapper.deleteBySerNum(serNums);
	}

}
