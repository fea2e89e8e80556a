/*
 * Declares the operations on Company records: listing, saving, counting, deleting and modifying.
 * Counts and edits are driven either by an int id or by a String-keyed parameter map.
 */
package com.solronor.service;

import com.solronor.entity.Company;

import java.util.List;
import java.util.Map;

public interface ICompanyService {

	public List<Company> listCompanies();
	
	public abstract int save(Company company);

	public abstract int getSonCompanyCount(int id);

	public abstract int delete(int id);

	public abstract int countCompany(Map<String, Object> params);

	public abstract int modify(Map<String, Object> params);

	public int getCompanyCount();
}
