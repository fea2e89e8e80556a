/*
 * Maps sys_task_config rows onto a JPA entity holding a name, a rule string, roles and users
 * strings, and a company id. The class implements Serializable, so instances can also pass through
 * Java serialization.
 */
package com.solronor.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import java.io.Serializable;

@Entity
@Table(name = "sys_task_config")
public class TaskConfig implements Serializable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    @Column(name = "name")
    private String name;
    /**
     * rule is stored as plain text and is never interpreted here.
     */
    @Column(name = "rule")
    private String rule;
    /**
     * roles and users are single String columns; any list format inside them is parsed outside
     * this class.
     */
    @Column(name = "roles")
    private String roles;
    @Column(name = "users")
    private String users;
    @Column(name = "companyId")
    private int companyId;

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

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public String getRoles() {
        return roles;
    }

    public void setRoles(String roles) {
        this.roles = roles;
    }

    public String getUsers() {
        return users;
    }

    public void setUsers(String users) {
        this.users = users;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }
}
