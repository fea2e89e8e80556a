/*
 * Maps sys_user_role_rel rows onto a JPA entity that links one userId to one roleId. A user with
 * several roles therefore has several rows.
 */
package com.solronor.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "sys_user_role_rel")
public class UserRoleRel {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    @Column(name = "userId")
    private int userId;
    @Column(name = "roleId")
    private int roleId;

    /**
     * JPA needs this no-argument constructor to create instances when loading rows.
     */
    public UserRoleRel() {
    }

    /**
     * Builds an unsaved link with id left at 0; the database assigns id on insert.
     */
    public UserRoleRel(int userId, int roleId) {
        this.userId = userId;
        this.roleId = roleId;
    }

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

    public int getRoleId() {
        return roleId;
    }

    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }
}
