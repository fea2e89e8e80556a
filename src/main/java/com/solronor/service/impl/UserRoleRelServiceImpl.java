/*
 * Spring service for user-role links. The lookups by user id and by role id forward to
 * UserRoleRelMapper. The write methods make no mapper call: save and delete return 0, and the
 * batch methods return at once.
 */
package com.solronor.service.impl;

import com.solronor.entity.UserRoleRel;
import com.solronor.mapper.UserRoleRelMapper;
import com.solronor.service.IUserRoleRelService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered under the explicit bean name userRoleRelService, so it can be injected by that name.
 */
@Service("userRoleRelService")
public class UserRoleRelServiceImpl implements IUserRoleRelService {
    @Autowired
    UserRoleRelMapper userRoleRelMapper;

    @Override
    public int save(UserRoleRel userRole) {
        return 0;
    }

    @Override
    public List<UserRoleRel> list(int userId) {
        return this.userRoleRelMapper.list(userId);
    }

    @Override
    public List<UserRoleRel> listByRoleId(int roleId) {
        return this.userRoleRelMapper.listByRoleId(roleId);
    }

    @Override
    public int delete(int userId) {
        return 0;
    }

    @Override
    public void insertBatchRole(List<UserRoleRel> roles) {

    }

    @Override
    public void updateBatchRole(List<UserRoleRel> roles) {

    }
}
