/*
 * Spring service for user accounts that mostly hands each call straight to UserMapper, passing
 * through its arguments and results. Two methods add their own logic. save writes the user row and
 * then rebuilds the user's role links from a comma-separated list of role ids. deleteDesignUser
 * removes the user row together with the user's templates and share records inside one
 * transaction.
 */
package com.solronor.service.impl;

import com.solronor.entity.User;
import com.solronor.entity.UserRoleRel;
import com.solronor.mapper.SysUserShareTemplateMapper;
import com.solronor.mapper.TemplateMapper;
import com.solronor.mapper.UserMapper;
import com.solronor.mapper.UserRoleRelMapper;
import com.solronor.service.IUserService;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("userService")
public class UserServiceImpl implements IUserService {
    /**
     * Spring injects each mapper by type; they are the only state, and the service holds no
     * per-request data.
     */
    @Autowired
    UserMapper userMapper;
    @Autowired
    UserRoleRelMapper userRoleRelMapper;
    @Autowired
    TemplateMapper templateMapper;
    @Autowired
    SysUserShareTemplateMapper sysUserShareTemplateMapper;

    /**
     * Hands the whole parameter map to the mapper, so the map keys must match what the mapper
     * statement reads.
     */
    @Override
    public User loadByAccount(Map<String,Object> param) {
        return this.userMapper.loadByAccount(param);
    }

    @Override
    public User loadById(int id) {
        return this.userMapper.loadById(id);
    }

    @Override
    public User loadByAccountOnly(String account) {
        return this.userMapper.loadByAccountOnly(account);
    }

    @Override
    public User loadByDingId(String dingId) {
        return this.userMapper.loadByDingId(dingId);
    }

    /**
     * An id of 0 selects insert, and any other id selects update. For example, a new user with
     * roleIds "3,5" returns the insert's count plus one count per role link, which is 3 if each
     * write reports one row.
     */
    @Override
    public int save(User user,String roleIds) {
        int count = 0;
        if (user.getId() == 0) {
            count = this.userMapper.save(user);
            // Empty pieces are skipped, so "" adds no links and "1,,2" adds two. A piece that is
            // not an integer throws NumberFormatException after the user row is already written,
            // and a null roleIds throws before any link is saved.
            for (String id : roleIds.split(",")) {
                if (!id.equals("")) {
                    // The link uses user.getId() as it stands after the insert, so new users get
                    // correct links only if the insert writes the generated key back onto the
                    // user.
                    count += this.userRoleRelMapper.save(new UserRoleRel(user.getId(),Integer.parseInt(id)));
                }
            }
        } else {
            // The role list replaces the existing links. All of the user's links are deleted first
            // and then re-added, so an empty roleIds leaves the user with no roles.
            count = this.userMapper.update(user);
            this.userRoleRelMapper.delete(user.getId());
            for (String id : roleIds.split(",")) {
                if (!id.equals("")) {
                    count += this.userRoleRelMapper.save(new UserRoleRel(user.getId(),Integer.parseInt(id)));
                }
            }
        }
        return count;
    }

    @Override
    public int update(User user) {
        return this.userMapper.update(user);
    }

    /**
     * Despite the method name, the params go to the mapper's updateWrongNumById statement.
     */
    @Override
    public int updateWrongNumByName(Map<String,Object> params) {
        return this.userMapper.updateWrongNumById(params);
    }

    @Override
    public int updateFrozenByName(Map<String,Object> params) {
        return this.userMapper.updateFrozenByName(params);
    }

    @Override
    public int count(Map<String, Object> param) {
        return this.userMapper.count(param);
    }

    @Override
    public int changePwd(User user) {
        return this.userMapper.changePwd(user);
    }

    @Override
    public void updateLastModifyTimeByAccount(Map<String, Object> params) {
        this.userMapper.updateLastModifyTimeByAccount(params);
    }

    @Override
    public int changeHome(Map<String, Object> map) {
        return this.userMapper.changeHome(map);
    }

    @Override
    public int changeLockStatus(Map<String, Object> map) {
        return this.userMapper.changeLockStatus(map);
    }

    @Override
    public List<User> queryByPage(Map<String, Object> params) {
        return this.userMapper.queryByPage(params);
    }

    @Override
    public int hasUser(User user) {
        return this.userMapper.hasUser(user);
    }

    @Override
    public int hasUserOnly(User user) {
        return this.userMapper.hasUserOnly(user);
    }

    @Override
    public int getValidUserCount() {
        return this.userMapper.getValidUserCount();
    }

    @Override
    public List<User> getDesignUsersByCompanyId(int companyId) {
        return this.userMapper.getDesignUsersByCompanyId(companyId);
    }

    /**
     * Unlike save, this inserts only the user row and writes no role links.
     */
    @Override
    public int saveUser(User user) {
        return this.userMapper.save(user);
    }

    @Override
    public int hasDesignUser(int companyId) {
        return this.userMapper.hasDesignUser(companyId);
    }

    /**
     * Removes only the user row; deleteDesignUser also clears the user's templates and shares.
     */
    @Override
    public void deleteByUserId(int userId) {
        this.userMapper.deleteByUserId(userId);
    }

    @Override
    public int changeFrozenStatus(Map<String, Object> map) {
        return this.userMapper.changeFrozenStatus(map);
    }

    @Override
    public List<User> getDesignAdminUserByCompanyId(int companyId) {
        return this.userMapper.getDesignAdminUserByCompanyId(companyId);
    }

    @Override
    public List<User> queryAll(int companyId) {
        return this.userMapper.queryAll(companyId);
    }

    @Override
    public List<User> loadUserContact(@Param("roles") String[] roles,@Param("users") String[] users) {
        return this.userMapper.loadUserContact(roles,users);
    }

    @Override
    public void clearUserWrongNumber(int userId) {
        this.userMapper.clearUserWrongNumber(userId);
    }

    /**
     * Takes no arguments, so which rows are reset depends entirely on the mapper statement.
     */
    @Override
    public void clearNumber() {
        this.userMapper.clearNumber();
    }

    @Override
    public void clearFozenNumber() {
        this.userMapper.clearFozenNumber();
    }

    @Override
    public int getCompanyValidUserCount(int companyId) {
        return this.userMapper.getCompanyValidUserCount(companyId);
    }

    @Override
    public List<User> listOtherDesignUser(User user) {
        return this.userMapper.listOtherDesignUser(user);
    }

    /**
     * All four deletes share one Spring transaction, so an unchecked exception from any of them
     * rolls back the others. The transaction applies only when the call comes through the Spring
     * proxy, not through a call from inside this class.
     */
    @Override
    @Transactional
    public void deleteDesignUser(int userId) {
//        删除用户表数据
        this.userMapper.deleteByUserId(userId);
//        删除用户创建的模板
        this.templateMapper.delTemplatesByUserId(userId);
//        删除用户分享的模板
        this.sysUserShareTemplateMapper.delByUserId(userId);
//        删除自己分享的其他模板
        this.sysUserShareTemplateMapper.delSharedByUserId(userId);
    }

    @Override
    public List<User> getUserByWechat(String wechat) {
        return this.userMapper.getUserByWechat(wechat);
    }

    @Override
    public List<User> getUserByDingTalk(String dingTalk) {
        return this.userMapper.getUserByDingTalk(dingTalk);
    }
}
