/*
 * Declares Role queries scoped by company id, paged listing with name-filtered counts through
 * parameter maps, save, modify, remove and load by id, and reading a user's role links.
 */
package com.solronor.mapper;

import com.solronor.entity.Role;
import com.solronor.entity.UserRoleRel;

import java.util.List;
import java.util.Map;

public interface RoleMapper {

    List<Role> queryAll(int companyId);

    int countAll(int companyId);

    int countByNameAll(Map<String,Object> param);

    List<Role> queryByPage(Map<String,Object> param);

    int query(Role role);

    int save(Role role);

    int modify(Role role);

    int remove(int role);

    int countRelTotal(int role);

    Role load(int id);

    List<UserRoleRel> listRoleByUserId(int userId);
}
