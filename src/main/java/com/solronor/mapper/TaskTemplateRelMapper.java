/*
 * Saves and removes task and template id pairs, and lists the integers linked to a task id or a
 * template id; each @Param gives MyBatis the argument's name.
 */
package com.solronor.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface TaskTemplateRelMapper {

    int save(@Param("taskId") int taskId,@Param("tplId") int tplId);

    int remove(@Param("taskId")int taskId);

    List<Integer> loadByTaskId(@Param("taskId")int taskId);

    List<Integer> loadByTemplateId(@Param("tplId")int tplId);

}
