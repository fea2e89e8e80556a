/*
 * Handles two kinds of sharing records: SysUserShareTemplate entries inserted in batches, listed,
 * counted and deleted by id, parameter map or user id, and SysShareDatasource entries listed two
 * ways by id, inserted in batches and deleted through a parameter map.
 */
package com.solronor.mapper;

import com.solronor.entity.SysShareDatasource;
import com.solronor.entity.SysUserShareTemplate;

import java.util.List;
import java.util.Map;

public interface SysUserShareTemplateMapper {

    void insertBatch(List<SysUserShareTemplate> sysUserShareTemplates);

    List<SysUserShareTemplate> list(int id);

    void deleteByUserIdAndSharedId(Map<String,Object> param);

    int count(int id);

    List<SysUserShareTemplate> listByParam(Map<String,Object> param);

    void del(int id);

    List<SysShareDatasource> listDatasource(int id);

    List<SysShareDatasource> listSharedDatasource(int id);

    void insertDatasourceBatch(List<SysShareDatasource> sharedDatasources);

    void delDatasource(Map<String,Object> params);

    void delByUserId(int id);

    void delSharedByUserId(int id);
}
