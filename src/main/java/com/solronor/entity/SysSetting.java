/*
 * Serializable holder for login and password settings in which every flag and count is an int. It
 * is not a JPA entity, so nothing here maps it to a table or sets defaults: a new object has 0 in
 * each int and null in each String.
 */
package com.solronor.entity;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java computes one from the class's fields and non-private
 * methods; changing those changes it, and objects serialized before the change then fail to load.
 */
public class SysSetting implements Serializable {
    private int id;
    /**
     * isonlylogin and the is-prefixed fields below are ints, not booleans; nothing in this class
     * keeps them to the 0 and 1 that the comment on pwdRegularUpdate names for that field.
     */
    private int isonlylogin;
    private int loginOutTime;
    private int pwdRegularUpdate;//是否定期强制更改密码 0：否 1：是
    private int updateCycleDay;
    private int beforeDayRemind;
    private int isPwdStrengthConfine;
    private int isLengthConfine;
    /**
     * minLength, pwdErrorCnt and the day counts accept any int, negatives included, because no
     * range check happens here.
     */
    private int minLength;
    private int isHaveNumber;
    private int isHaveSmallLetter;
    private int isHaveBigLetter;
    private int isHaveChar;
    private int isOpenPwdLock;
    private int pwdErrorCnt;
    /**
     * Kept as a String, not a date type, so its format is whatever the caller writes.
     */
    private String lastModifyTime;

    /**
     * companyid and viewUserRootDirName sit apart from the password fields and are left out of
     * toString.
     */
    private int companyid;
    private String viewUserRootDirName;

    public String getViewUserRootDirName() {
        return viewUserRootDirName;
    }

    public void setViewUserRootDirName(String viewUserRootDirName) {
        this.viewUserRootDirName = viewUserRootDirName;
    }

    public int getCompanyid() {
        return companyid;
    }

    public void setCompanyid(int companyid) {
        this.companyid = companyid;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIsonlylogin() {
        return isonlylogin;
    }

    public void setIsonlylogin(int isonlylogin) {
        this.isonlylogin = isonlylogin;
    }

    public int getLoginOutTime() {
        return loginOutTime;
    }

    public void setLoginOutTime(int loginOutTime) {
        this.loginOutTime = loginOutTime;
    }

    public int getPwdRegularUpdate() {
        return pwdRegularUpdate;
    }

    public void setPwdRegularUpdate(int pwdRegularUpdate) {
        this.pwdRegularUpdate = pwdRegularUpdate;
    }

    public int getUpdateCycleDay() {
        return updateCycleDay;
    }

    public void setUpdateCycleDay(int updateCycleDay) {
        this.updateCycleDay = updateCycleDay;
    }

    public int getBeforeDayRemind() {
        return beforeDayRemind;
    }

    public void setBeforeDayRemind(int beforeDayRemind) {
        this.beforeDayRemind = beforeDayRemind;
    }

    public int getIsPwdStrengthConfine() {
        return isPwdStrengthConfine;
    }

    public void setIsPwdStrengthConfine(int isPwdStrengthConfine) {
        this.isPwdStrengthConfine = isPwdStrengthConfine;
    }

    public int getIsLengthConfine() {
        return isLengthConfine;
    }

    public void setIsLengthConfine(int isLengthConfine) {
        this.isLengthConfine = isLengthConfine;
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public int getIsHaveNumber() {
        return isHaveNumber;
    }

    public void setIsHaveNumber(int isHaveNumber) {
        this.isHaveNumber = isHaveNumber;
    }

    public int getIsHaveSmallLetter() {
        return isHaveSmallLetter;
    }

    public void setIsHaveSmallLetter(int isHaveSmallLetter) {
        this.isHaveSmallLetter = isHaveSmallLetter;
    }

    public int getIsHaveBigLetter() {
        return isHaveBigLetter;
    }

    public void setIsHaveBigLetter(int isHaveBigLetter) {
        this.isHaveBigLetter = isHaveBigLetter;
    }

    public int getIsHaveChar() {
        return isHaveChar;
    }

    public void setIsHaveChar(int isHaveChar) {
        this.isHaveChar = isHaveChar;
    }

    public int getIsOpenPwdLock() {
        return isOpenPwdLock;
    }

    public void setIsOpenPwdLock(int isOpenPwdLock) {
        this.isOpenPwdLock = isOpenPwdLock;
    }

    public int getPwdErrorCnt() {
        return pwdErrorCnt;
    }

    public void setPwdErrorCnt(int pwdErrorCnt) {
        this.pwdErrorCnt = pwdErrorCnt;
    }

    public String getLastModifyTime() {
        return lastModifyTime;
    }

    public void setLastModifyTime(String lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }

    @Override
    public String toString() {
        return "SysSetting{" +
                "id=" + id +
                ", isonlylogin=" + isonlylogin +
                ", loginOutTime=" + loginOutTime +
                ", pwdRegularUpdate=" + pwdRegularUpdate +
                ", updateCycleDay=" + updateCycleDay +
                ", beforeDayRemind=" + beforeDayRemind +
                ", isPwdStrengthConfine=" + isPwdStrengthConfine +
                ", isLengthConfine=" + isLengthConfine +
                ", minLength=" + minLength +
                ", isHaveNumber=" + isHaveNumber +
                ", isHaveSmallLetter=" + isHaveSmallLetter +
                ", isHaveBigLetter=" + isHaveBigLetter +
                ", isHaveChar=" + isHaveChar +
                ", isOpenPwdLock=" + isOpenPwdLock +
                ", pwdErrorCnt=" + pwdErrorCnt +
                ", lastModifyTime='" + lastModifyTime + '\'' +
                '}';
    }
}
