/*
 * Declares user account operations: lookups by account, id and external chat ids, saving with a
 * role string, updates, password and home changes, lock and frozen state, wrong-count tracking and
 * resets, paging, company-scoped queries for valid and design users, and removal of design rights.
 */
package com.solronor.service;

import com.solronor.entity.User;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

public interface IUserService {

	/**
	 * Takes a map of login values, whereas loadByAccountOnly looks up by the account string alone.
	 */
	public abstract User loadByAccount(Map<String, Object> lgMap);
	
	public abstract User loadByAccountOnly(String account);

	public abstract User loadById(int userId);
	
	public abstract User loadByDingId(String DingId);

	/**
	 * Takes a role string next to the user, unlike saveUser, which takes only the user.
	 */
	public abstract int save(User user,String rolesAuth);

	public abstract int update(User user);

	public abstract int updateWrongNumByName(Map<String, Object> params);

	public abstract int updateFrozenByName(Map<String, Object> params);

	public abstract int count(Map<String, Object> params);

	public abstract int changePwd(User user);

	public abstract void updateLastModifyTimeByAccount(Map<String, Object> params);

	public abstract int changeHome(Map<String, Object> params);

	public abstract int changeLockStatus(Map<String, Object> param);

	public abstract int changeFrozenStatus(Map<String, Object> param);

	public abstract List<User> queryByPage(Map<String, Object> params);

	public abstract int hasUser(User user);

	public abstract int hasUserOnly(User user);

	public abstract int getValidUserCount();
	
	/** 获取单位的有效权限用户 **/
	public abstract int getCompanyValidUserCount(int companyId);

	/** 获取单位的设计权限用户 **/
	public abstract List<User> getDesignUsersByCompanyId(int companyId);

	public abstract int saveUser(User user);
	
	public abstract int hasDesignUser(int companyId);

	public abstract void deleteByUserId(int userId);

	/** 获取单位的设计权限管理员用户 **/
	public abstract List<User> getDesignAdminUserByCompanyId(int companyId);
	
	public abstract List<User> queryAll(int companyId);

	public abstract List<User> loadUserContact(@Param("roles")String[] roles, @Param("users")String[] users);

	public abstract void clearUserWrongNumber(int userId);

	/**
	 * Unlike clearUserWrongNumber, these two take no argument, so their signatures are not scoped
	 * to a single user.
	 */
	public abstract void clearNumber();

	public abstract void clearFozenNumber();

	
	// 获取可设计的其他管理员
	public abstract List<User> listOtherDesignUser(User user);
	
	// 删除设计用户权限 userId
	public abstract void deleteDesignUser(int userId);

	/**
	 * Both return lists, so more than one user may match a single wechat or dingTalk value; they
	 * omit public abstract, which interface methods carry implicitly.
	 */
	List<User> getUserByWechat(String wechat);

	List<User> getUserByDingTalk(String dingTalk);
}
