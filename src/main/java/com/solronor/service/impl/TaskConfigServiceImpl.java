/*
 * Manages scheduled-task configs together with their template links, stored through
 * TaskConfigMapper and TaskTemplateRelMapper. load returns a two-key map holding the task and its
 * templates. save, modify and remove each touch both mappers inside one REQUIRED transaction, so a
 * config and its links change together. A change flag is also read and written through the config
 * mapper.
 */
package com.solronor.service.impl;

import com.solronor.entity.TaskConfig;
import com.solronor.mapper.TaskConfigMapper;
import com.solronor.mapper.TaskTemplateRelMapper;
import com.solronor.service.ITaskConfigService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 定时任务配置实现类
 */
@Service("taskConfigService")
@Transactional(readOnly = false)
public class TaskConfigServiceImpl implements ITaskConfigService {

    @Autowired
    private TaskConfigMapper taskConfigMapper;
    @Autowired
    private TaskTemplateRelMapper taskTemplateRelMapper;

    @Override
    public List<TaskConfig> queryAll() {
        return taskConfigMapper.queryAll();
    }

    @Override
    public List<TaskConfig> queryByCompanyId(int companyId) {
        return taskConfigMapper.queryByCompanyId(companyId);
    }


    @Override
    public Map<String, Object> load(Integer id) {
        // Capacity 2 fits the two keys "task" and "tpls"; callers must read the result by those
        // exact keys.
        Map<String, Object> map = new HashMap<>(2);
        map.put("task", taskConfigMapper.load(id));
        map.put("tpls", taskTemplateRelMapper.loadByTaskId(id));
        return map;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public int remove(Integer id) {
        // Links are removed before the config row. The returned count sums rows from both, so 3
        // links plus 1 config gives 4.
        int count = taskTemplateRelMapper.remove(id);
        count += taskConfigMapper.remove(id);
        return count;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public int save(TaskConfig tc, String tpls) {
        // The link rows below use tc.getId(), so create must leave the new key set on tc.
        int count = taskConfigMapper.create(tc);
        // tpls is a comma-separated list of template ids, so "4,7" saves two links. An empty
        // string splits to one empty token, and parseInt then throws NumberFormatException, which
        // rolls back the whole save, config row included.
        for (String tpl : tpls.split(",")) {
            count += taskTemplateRelMapper.save(tc.getId(), Integer.parseInt(tpl));
        }
        return count;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public int modify(TaskConfig tc, String tpls) {
        int count = taskConfigMapper.modify(tc);
        // All old links are deleted and rebuilt from tpls, so afterwards the links are exactly the
        // ids listed, duplicates included.
        count += taskTemplateRelMapper.remove(tc.getId());
        for (String tpl : tpls.split(",")) {
            count += taskTemplateRelMapper.save(tc.getId(), Integer.parseInt(tpl));
        }
        return count;
    }

    @Override
    public int query(TaskConfig tc) {
        // The whole TaskConfig acts as the query criteria; its int result passes through
        // unchanged.
        return taskConfigMapper.query(tc);
    }

	@Override
	public String getTaskChangeFlag() {
		return taskConfigMapper.getTaskChangeFlag();
	}

	@Override
	public int changeTaskFlag(String flag) {
		return taskConfigMapper.changeTaskFlag(flag);
	}

    
}
