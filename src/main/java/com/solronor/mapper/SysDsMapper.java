/*
 * Declares data-source record operations: save and update return an int, count and list take a
 * parameter map, and del removes one by id.
 */
package com.solronor.mapper;

import com.solronor.entity.SysDs;

import java.util.List;
import java.util.Map;

/**
 * @program: solronor
 * @description: sysdsDao
 **/
public interface SysDsMapper {

    int save(SysDs sysDs);

    int update(SysDs sysDs);

    int count(Map<String,Object> param);

    List<SysDs> list(Map<String,Object> param);

    void del(int id);

}
