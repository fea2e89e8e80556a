/*
 * Declares user account operations: loading by account, id or external ids, saving and updating,
 * password, home, lock and frozen status changes, wrong-attempt counters, paging, per-company
 * design user queries, and deletion. Many calls take a parameter map whose keys must match the
 * mapped statements.
 */
package com.solronor.mapper;

import com.solronor.entity.User;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

public interface UserMapper {
    /**
     * 根据用户登录账号查询
     * @param param
     * @return
     */
    User loadByAccount(Map<String,Object> param);

    /**
     * Takes only the account string, while loadByAccount receives a parameter map.
     */
    User loadByAccountOnly(String account);

    User loadById(int userId);

    User loadByDingId(String dingId);

    int save(User user);

    int update(User user);

    int updateWrongNumById(Map<String,Object> param);

    int updateFrozenByName(Map<String,Object> param);

    int count(Map<String,Object> param);

    int changePwd(User user);

    void updateLastModifyTimeByAccount(Map<String,Object> param);

    int changeHome(Map<String,Object> param);

    int changeLockStatus(Map<String,Object> param);

    int changeFrozenStatus(Map<String,Object> param);

    List<User> queryByPage(Map<String,Object> param);

    /**
     * Both return an int from a User argument; hasUserOnly is the variant alongside hasUser.
     */
    int hasUser(User user);

    int hasUserOnly(User user);

    int getValidUserCount();

    List<User> getDesignUsersByCompanyId(int companyId);

    int hasDesignUser(int companyId);

    void deleteByUserId(int userId);

    List<User> getDesignAdminUserByCompanyId(int companyId);

    List<User> queryAll(int companyId);

    List<User> loadUserContact(@Param("roles") String[] roles,@Param("users") String[] users);

    void clearUserWrongNumber(int id);

    /**
     * Takes no argument, unlike clearUserWrongNumber which targets one id.
     */
    void clearNumber();

    void clearFozenNumber();

    int getCompanyValidUserCount(int companyId);

    List<User> listOtherDesignUser(User user);

    /**
     * Returns a list of users for one WeChat id, so callers must handle zero or several matches.
     */
    List<User> getUserByWechat(String wxId);

    List<User> getUserByDingTalk(String dingId);

}
