/*
 * Declares role operations: listing and counting per company id, paged and name-based queries
 * through a String-keyed map, and saving, modifying, removing and loading single roles.
 */
package com.solronor.service;

import com.solronor.entity.Role;
import com.solronor.entity.UserRoleRel;

import java.util.List;
import java.util.Map;

public interface IRoleService {

	public abstract List<Role> queryAll(int companyId);

	public int countAll(int companyId);
	
	public abstract int countByNameAll(Map<String, Object> params);

	public abstract List<Role> queryByPage(Map<String, Object> params);

	/**
	 * Takes a whole Role rather than an id or a map, and returns an int.
	 */
	public abstract int query(Role role);

	public abstract int save(Role role);

	public abstract int modify(Role role);

	public abstract int remove(int id);

	public abstract int countRelTotal(int id);

	public abstract Role load(int id);
	
	/**
	 * Returns UserRoleRel link objects, not Role objects, for the given user id.
	 */
	public List<UserRoleRel> listRoleByUserId(int userId);
	
}
