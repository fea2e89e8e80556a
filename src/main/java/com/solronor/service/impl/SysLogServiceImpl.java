/*
 * Spring service that hands each log operation to the injected SysLogMapper and returns its result
 * unchanged: saving one entry, listing all entries, counting and listing by a parameter map, and
 * clearing one company's entries.
 */
package com.solronor.service.impl;

import com.solronor.entity.SysLog;
import com.solronor.mapper.SysLogMapper;
import com.solronor.service.ISysLogService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SysLogServiceImpl implements ISysLogService {

    @Autowired
    private SysLogMapper sysLogMapper;

    @Override
    public int saveLog(SysLog sysLog) {
        return sysLogMapper.saveLog(sysLog);
    }

    @Override
    public List<SysLog> listLogs() {
        return sysLogMapper.listLogs();
    }

    @Override
    public int countByParam(Map<String, Object> params) {
        return sysLogMapper.countByParam(params);
    }

    /**
     * Delegates to the mapper's listByParam, whose name differs from this method's.
     */
    @Override
    public List<SysLog> listLogsByParam(Map<String, Object> params) {
        return sysLogMapper.listByParam(params);
    }

    @Override
    public void clearLogs(int companyId) {
        sysLogMapper.clearLogs(companyId);
    }
}
