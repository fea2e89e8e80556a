/*
 * Spring service that passes mail configuration create, update, remove, load and list calls
 * through to MailConfigMapper, without changing arguments or results.
 */
package com.solronor.service.impl;

import com.solronor.entity.MailConfig;
import com.solronor.mapper.MailConfigMapper;
import com.solronor.service.IMailConfigService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MailConfigServiceImpl implements IMailConfigService {

    @Autowired
    private MailConfigMapper mailConfigMapper;

    /**
     * save delegates to the mapper's create method, and the returned int is passed on as is.
     */
    @Override
    public int save(MailConfig mailConfig) {
        return mailConfigMapper.create(mailConfig);
    }

    @Override
    public int modify(MailConfig mailConfig) {
        return mailConfigMapper.modify(mailConfig);
    }

    @Override
    public int remove(int id) {
        return mailConfigMapper.remove(id);
    }

    /**
     * load returns whatever the mapper yields for the id, with no handling here when no row
     * matches.
     */
    @Override
    public MailConfig load(int id) {
        return mailConfigMapper.load(id);
    }

    @Override
    public List<MailConfig> queryAll() {
        return mailConfigMapper.queryAll();
    }

    /**
     * queryAllByCompanyId narrows the result by company in the mapper's query, while queryAll
     * applies no company filter.
     */
    @Override
    public List<MailConfig> queryAllByCompanyId(int companyId) {
        return mailConfigMapper.queryAllByCompanyId(companyId);
    }
}
