/*
 * Spring service that forwards each company call straight to CompanyMapper and returns its result
 * unchanged. It adds no checks, caching or transactions of its own, and every int it returns is
 * whatever the mapper returns.
 */
package com.solronor.service.impl;

import com.solronor.entity.Company;
import com.solronor.mapper.CompanyMapper;
import com.solronor.service.ICompanyService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CompanyServiceImpl implements ICompanyService {

    /**
     * Injected by Spring through the field; if the class is built with new outside the container,
     * the mapper is null.
     */
    @Autowired
    private CompanyMapper companyMapper;

    @Override
    public List<Company> listCompanies() {
        return companyMapper.listCompanies();
    }

    @Override
    public int save(Company company) {
        return companyMapper.save(company);
    }

    @Override
    public int getSonCompanyCount(int id) {
        return companyMapper.getSonCompanyCount(id);
    }

    /**
     * delete does not consult getSonCompanyCount; any check on that count before deleting must be
     * made by the caller first.
     */
    @Override
    public int delete(int id) {
        return companyMapper.delete(id);
    }

    @Override
    public int countCompany(Map<String, Object> params) {
        return companyMapper.countCompany(params);
    }

    @Override
    public int modify(Map<String, Object> params) {
        return companyMapper.modify(params);
    }

    @Override
    public int getCompanyCount() {
        return companyMapper.getCompanyCount();
    }
}
