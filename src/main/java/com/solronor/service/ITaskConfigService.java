package com.solronor.service;

import com.solronor.entity.TaskConfig;

import java.util.List;
import java.util.Map;

/**
 * Declares listing, loading, removing, saving and modifying TaskConfig records, plus a separate
 * change flag read and set as a String.
 */
public interface ITaskConfigService {

	public abstract List<TaskConfig> queryAll();

	public abstract List<TaskConfig> queryByCompanyId(int companyId);

	/**
	 * Returns a String-keyed map rather than a TaskConfig, and takes a boxed Integer id.
	 */
	public abstract Map<String, Object> load(Integer id);

	public abstract int remove(Integer id);

	/**
	 * Takes a String flag alongside the entity; modify has the same parameters.
	 */
	public abstract int save(TaskConfig taskConfig,String flag);

	public abstract int modify(TaskConfig taskConfig,String flag);

	public abstract int query(TaskConfig taskConfig);
	
	public String getTaskChangeFlag();
	
	public int changeTaskFlag(String flag);

}
