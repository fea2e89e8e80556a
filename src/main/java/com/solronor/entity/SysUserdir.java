/*
 * Maps sys_userdir rows onto a JPA entity holding a userId, a pid and a tempDirName, with plain
 * accessors and no logic of its own.
 */
package com.solronor.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "sys_userdir")
public class SysUserdir {
    /**
     * id comes from an IDENTITY column, so it stays 0 until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    @Column(name = "userId")
    private int userId;
    /**
     * pid is a primitive int; nothing here checks it against any other row, and a new instance
     * holds 0 until set.
     */
    @Column(name = "pid")
    private int pid;
    @Column(name = "tempDirName")
    private String tempDirName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getTempDirName() {
        return tempDirName;
    }

    public void setTempDirName(String tempDirName) {
        this.tempDirName = tempDirName;
    }
}
