/*
 * Declares saving, loading by id, updating and deleting combined template records, plus listing
 * and counting them with a parameter map whose keys callers and mapped statements must agree on.
 */
package com.solronor.mapper;

import com.solronor.entity.SysCombineTemplates;

import java.util.List;
import java.util.Map;

public interface SysCombineTemplatesMapper{

    int save(SysCombineTemplates template);

    SysCombineTemplates query(int id);

    void update(SysCombineTemplates template);

    void delete(int id);

    List<SysCombineTemplates> list(Map<String,Object> param);

    int count(Map<String,Object> param);

}
