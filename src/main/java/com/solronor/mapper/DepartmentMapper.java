/*
 * Declares department data operations: listing a company's departments, saving one, counting by a
 * parameter map, counting child departments of an id, deleting and modifying.
 */
package com.solronor.mapper;

import com.solronor.entity.Department;

import java.util.List;
import java.util.Map;

public interface DepartmentMapper {

    List<Department> listDepartments(int companyId);

    int save(Department department);

    int countDepartment(Map<String,Object> param);

    int countSonDepartment(int id);

    void delete(int id);

    void modify(Map<String,Object> param);

}
