/*
 * Maps sys_user rows onto a JPA entity with plain accessors. Three fields are @Transient:
 * companyName, departmentName and roleIds. They are never read from or written to the table, so
 * they stay null on a loaded entity until a caller fills them. The remaining fields cover the
 * account and contact columns, the lock and frozen flags with wrongNum and frozenTime, a
 * lastModifyTime and a home string. The class holds no rule linking any of these fields to each
 * other.
 */
package com.solronor.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "sys_user")
public class User {
    /**
     * id is assigned by the database through IDENTITY and reads 0 on a user that has not been
     * saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    @Column(name = "name")
    private String name;
    @Column(name = "account")
    private String account;
    /**
     * password is stored and returned exactly as set; this class does no hashing or encoding.
     */
    @Column(name = "password")
    private String password;
    @Column(name = "companyId")
    private int companyId;
    @Transient
    private String companyName;
    @Column(name = "departmentId")
    private int departmentId;
    @Transient
    private String departmentName;
    /**
     * userType is a plain int, and this class defines no allowed values for it.
     */
    @Column(name = "userType")
    private int userType;
    @Column(name = "email")
    private String email;
    @Column(name = "wechat")
    private String wechat;
    @Column(name = "talkding")
    private String talkding;
    @Column(name = "openid")
    private String openid;
    /**
     * The getter is isLocked() and the setter is setIsLocked(), so JavaBeans rules read them as
     * two property names, locked and isLocked. Tools that bind by property name may pair them
     * differently. The same holds for isFrozen() and setIsFrozen(). Renaming any of these four
     * methods changes how they bind.
     */
    @Column(name = "isLocked")
    private boolean isLocked;
    @Column(name = "isFrozen")
    private boolean isFrozen;
    /**
     * wrongNum, isFrozen and frozenTime are only stored here; this class holds no counting,
     * threshold or unfreeze logic.
     */
    @Column(name = "wrongNum")
    private int wrongNum;
    /**
     * frozenTime and lastModifyTime are Strings, so their format is whatever the writer chose, and
     * comparisons are textual unless the caller parses them.
     */
    @Column(name = "frozenTime")
    private String frozenTime;
    @Column(name = "lastModifyTime")
    private String lastModifyTime;
    @Column(name = "home")
    private String home;
    @Transient
    private String roleIds;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public int getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(int departmentId) {
        this.departmentId = departmentId;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWechat() {
        return wechat;
    }

    public void setWechat(String wechat) {
        this.wechat = wechat;
    }

    public String getTalkding() {
        return talkding;
    }

    public void setTalkding(String talkding) {
        this.talkding = talkding;
    }

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void setIsLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }

    public boolean isFrozen() {
        return isFrozen;
    }

    public void setIsFrozen(boolean isFrozen) {
        this.isFrozen = isFrozen;
    }

    public int getWrongNum() {
        return wrongNum;
    }

    public void setWrongNum(int wrongNum) {
        this.wrongNum = wrongNum;
    }

    public String getFrozenTime() {
        return frozenTime;
    }

    public void setFrozenTime(String frozenTime) {
        this.frozenTime = frozenTime;
    }

    public String getLastModifyTime() {
        return lastModifyTime;
    }

    public void setLastModifyTime(String lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }

    public String getHome() {
        return home;
    }

    public void setHome(String home) {
        this.home = home;
    }

    public String getRoleIds() {
        return roleIds;
    }

    public void setRoleIds(String roleIds) {
        this.roleIds = roleIds;
    }
}
