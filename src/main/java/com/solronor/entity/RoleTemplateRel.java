/*
 * JPA entity for sys_role_template_rel, each row pairing a roleId with a tplId.
 */
package com.solronor.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "sys_role_template_rel")
public class RoleTemplateRel {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    @Column(name = "roleId")
    private int roleId;
    @Column(name = "tplId")
    private int tplId;

    /**
     * JPA needs a no-argument constructor so the provider can create instances when it loads rows.
     */
    public RoleTemplateRel() {
    }

    /**
     * Leaves id at 0 for the database to assign; nothing here prevents saving the same roleId and
     * tplId pair twice.
     */
    public RoleTemplateRel(int roleId, int tplId) {
        this.roleId = roleId;
        this.tplId = tplId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRoleId() {
        return roleId;
    }

    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }

    public int getTplId() {
        return tplId;
    }

    public void setTplId(int tplId) {
        this.tplId = tplId;
    }
}
