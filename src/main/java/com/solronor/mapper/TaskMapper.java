/*
 * Saves Task records, updates their status, and lists them all or filtered by user or by status
 * through parameter maps.
 */
package com.solronor.mapper;

import com.solronor.entity.Task;

import java.util.List;
import java.util.Map;

public interface TaskMapper {

    int save(Task task);

    int updateStatus(Task task);

    List<Task> list();

    List<Task> listByUserId(Map<String,Object> param);

    List<Task> listByStatus(Map<String,Object> param);

}
