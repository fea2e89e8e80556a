package com.solronor.service;

import com.solronor.entity.UserRoleRel;

import java.util.List;

/**
 * Declares saving UserRoleRel links, listing them by user id or role id, and deleting them by id,
 * plus batch insert and update over a list.
 */
public interface IUserRoleRelService {

	public abstract int save(UserRoleRel t);

	public abstract List<UserRoleRel> list(int userId);

	public abstract int delete(int id);

	public abstract List<UserRoleRel> listByRoleId(int roleId);

	public void insertBatchRole(List<UserRoleRel> list);

	public abstract void updateBatchRole(List<UserRoleRel> list);

}
