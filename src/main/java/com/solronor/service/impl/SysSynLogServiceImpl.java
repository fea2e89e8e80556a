/*
 * Stores and queries synchronization log entries by passing each call to SysSynLogMapper. Logs can
 * be counted by task id or by a free-form parameter map, and listLogsByParam also takes a map. The
 * keys those maps must hold are defined by the mapper's queries, not here.
 */
package com.solronor.service.impl;

import com.solronor.entity.SysSynLog;
import com.solronor.mapper.SysSynLogMapper;
import com.solronor.service.ISysSynLogService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The explicit bean name lets code fetch this service by name, e.g.
 * SpringContextJobUtil.getBean("sysSynLogService").
 */
@Service(value = "sysSynLogService")
public class SysSynLogServiceImpl implements ISysSynLogService {

    @Autowired
    private SysSynLogMapper sysSynLogMapper;

    @Override
    public int saveSynLog(SysSynLog sysSynLog) {
        return sysSynLogMapper.saveSynLog(sysSynLog);
    }

    @Override
    public List<SysSynLog> listSynLogs() {
        return sysSynLogMapper.listSynLogs();
    }

    @Override
    public int countSynLogs(int taskId) {
        return sysSynLogMapper.countSynLogs(taskId);
    }

    @Override
    public int countSynLogs2(Map<String, Object> params) {
        return sysSynLogMapper.countSynLogs2(params);
    }

    @Override
    public List<SysSynLog> listLogsByParam(Map<String, Object> params) {
        return sysSynLogMapper.listLogsByParam(params);
    }
}
