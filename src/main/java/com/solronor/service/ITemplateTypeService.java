/*
 * Declares template type persistence: save, modify, remove and load by id, listing by user or in
 * full, batch updates, ordered queries, getPtypeId and getSonTypes lookups, renaming, and a name
 * count through countByNameAndPid.
 */
package com.solronor.service;

import com.solronor.entity.TemplateType;

import java.util.List;
import java.util.Map;

public interface ITemplateTypeService {

	public abstract int save(TemplateType t);

	public abstract int modify(TemplateType t);

	public abstract int remove(int id);

	public abstract TemplateType load(int id);

	/**
	 * queryAll is scoped by a user id, while selectAll takes no argument.
	 */
	public abstract List<TemplateType> queryAll(int userId);
	
	public List<TemplateType> selectAll();

	/**
	 * Takes a whole TemplateType and returns an int, not a list.
	 */
	public abstract int query(TemplateType templateType);
	
	public abstract int updateBatch(List<TemplateType> types);

	public abstract List<TemplateType> queryByOrder(Map<String, Object> param);

	public abstract int getPtypeId(int id);

	public abstract List<TemplateType> getSonTypes(int id);

	public abstract int countByNameAndPid(Map<String, Object> params);

	public abstract int renameType(Map<String, Object> params);

	public abstract void update(Map<String, Object> params);
}
