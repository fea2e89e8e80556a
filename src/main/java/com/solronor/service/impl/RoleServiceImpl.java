/*
 * Spring service that forwards each role query and write to a single RoleMapper call and adds no
 * checks or transactions. Listing and counting by company take a companyId; paging and name counts
 * take a params map whose keys are read by the mapper query.
 */
package com.solronor.service.impl;

import com.solronor.entity.Role;
import com.solronor.entity.UserRoleRel;
import com.solronor.mapper.RoleMapper;
import com.solronor.service.IRoleService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RoleServiceImpl implements IRoleService {

    @Autowired
    private RoleMapper roleMapper;

    @Override
    public List<Role> queryAll(int companyId) {
        return roleMapper.queryAll(companyId);
    }

    @Override
    public int countAll(int companyId) {
        return roleMapper.countAll(companyId);
    }

    @Override
    public int countByNameAll(Map<String, Object> params) {
        return roleMapper.countByNameAll(params);
    }

    /**
     * queryByPage and countByNameAll take separate maps, so a paged screen must pass matching
     * filter keys to both for the total to fit the page.
     */
    @Override
    public List<Role> queryByPage(Map<String, Object> params) {
        return roleMapper.queryByPage(params);
    }

    /**
     * query takes a Role but returns an int from the mapper, not a Role; its meaning is set by the
     * mapper statement.
     */
    @Override
    public int query(Role role) {
        return roleMapper.query(role);
    }

    @Override
    public int save(Role role) {
        return roleMapper.save(role);
    }

    @Override
    public int modify(Role role) {
        return roleMapper.modify(role);
    }

    /**
     * remove does not consult countRelTotal; a caller that must keep roles that still have links
     * has to check that count before removing.
     */
    @Override
    public int remove(int id) {
        return roleMapper.remove(id);
    }

    @Override
    public int countRelTotal(int id) {
        return roleMapper.countRelTotal(id);
    }

    @Override
    public Role load(int id) {
        return roleMapper.load(id);
    }

    @Override
    public List<UserRoleRel> listRoleByUserId(int userId) {
        return roleMapper.listRoleByUserId(userId);
    }
}
