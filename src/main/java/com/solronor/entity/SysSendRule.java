/*
 * JPA entity for sys_send_rule tying a templateId to a roles string and a users string.
 */
package com.solronor.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "sys_send_rule")
public class SysSendRule {
    /**
     * Identity-generated key; it reads 0 until insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    @Column(name = "templateId")
    private int templateId;
    /**
     * roles and users are single strings, not collections, so how several entries are packed into
     * them is up to the code that writes them.
     */
    @Column(name = "roles")
    private String roles;
    @Column(name = "users")
    private String users;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTemplateId() {
        return templateId;
    }

    public void setTemplateId(int templateId) {
        this.templateId = templateId;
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
}
