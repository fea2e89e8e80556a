/*
 * Declares department operations keyed by company or department id, plus a count and a
 * modification that take loosely typed parameter maps.
 */
package com.solronor.service;

import com.solronor.entity.Department;

import java.util.List;
import java.util.Map;

public interface IDepartmentService {

	public List<Department> listDepartments(int companyId);

	public int save(Department department);

	public int countDepartment(Map<String, Object> params);

	public int countSonDepartment(int departmentId);

	public void delete(int departmentId);

	public void modify(Map<String, Object> params);
	
}
