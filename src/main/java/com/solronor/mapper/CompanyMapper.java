/*
 * Declares persistence operations on Company records: listing, saving, deleting, modifying and
 * counting, some taking a loosely typed parameter map.
 */
package com.solronor.mapper;

import com.solronor.entity.Company;

import java.util.List;
import java.util.Map;

public interface CompanyMapper {

    List<Company> listCompanies();

    int save(Company company);

    int getSonCompanyCount(int id);

    int delete(int id);

    int countCompany(Map<String,Object> param);

    int modify(Map<String,Object> param);

    int getCompanyCount();

}
