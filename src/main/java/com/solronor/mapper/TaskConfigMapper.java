/*
 * Creates, modifies, removes and loads TaskConfig records, lists them all or per company, and
 * reads or sets a single task change flag string.
 */
package com.solronor.mapper;

import com.solronor.entity.TaskConfig;

import java.util.List;

public interface TaskConfigMapper {

    List<TaskConfig> queryAll();

    List<TaskConfig> queryByCompanyId(int companyId);

    int remove(int id);

    int create(TaskConfig config);

    int modify(TaskConfig config);

    TaskConfig load(int id);

    int query(TaskConfig config);

    String getTaskChangeFlag();

    int changeTaskFlag(String flag);

}
