/*
 * Spring service that forwards every department operation straight to the injected
 * DepartmentMapper and returns whatever it answers, adding no checks or caching of its own.
 * Listing goes by company id, countDepartment takes a parameter map, countSonDepartment takes one
 * department id, and modify carries its changed values in a map.
 */
package com.solronor.service.impl;

import com.solronor.entity.Department;
import com.solronor.mapper.DepartmentMapper;
import com.solronor.service.IDepartmentService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DepartmentServiceImpl implements IDepartmentService {

    @Autowired
    private DepartmentMapper departmentMapper;

    @Override
    public List<Department> listDepartments(int companyId) {
        return departmentMapper.listDepartments(companyId);
    }

    @Override
    public int save(Department department) {
        return departmentMapper.save(department);
    }

    @Override
    public int countDepartment(Map<String, Object> params) {
        return departmentMapper.countDepartment(params);
    }

    @Override
    public int countSonDepartment(int departmentId) {
        return departmentMapper.countSonDepartment(departmentId);
    }

    /**
     * Deletes without any check of its own; testing countSonDepartment first, if needed, is up to
     * the caller.
     */
    @Override
    public void delete(int departmentId) {
        departmentMapper.delete(departmentId);
    }

    @Override
    public void modify(Map<String, Object> params) {
        departmentMapper.modify(params);
    }
}
