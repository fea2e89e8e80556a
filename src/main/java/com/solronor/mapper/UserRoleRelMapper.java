/*
 * Saves single UserRoleRel links, lists them by user id or role id, deletes a user's links, and
 * inserts or updates links in batches.
 */
package com.solronor.mapper;

import com.solronor.entity.UserRoleRel;

import java.util.List;

public interface UserRoleRelMapper{
    int save(UserRoleRel userRoleRel);

    List<UserRoleRel> list (int userId);

    List<UserRoleRel> listByRoleId(int roleId);

    int delete(int userId);

    void insertBatchRole(List<UserRoleRel> roleUserRels);

    void updateBatchRole(List<UserRoleRel> userRoleRels);
}
