/*
 * JPA entity for sys_ds holding a name, a connName and an SQL text dsSql, together with a userId.
 */
package com.solronor.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "sys_ds")
public class SysDs {
    /**
     * The database assigns the id on insert; a new instance reads 0.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    @Column(name = "userId")
    private int userId;
    @Column(name = "name")
    private String name;
    /**
     * Refers to a connection by its name string, not by a mapped relation.
     */
    @Column(name = "connName")
    private String connName;
    /**
     * Raw SQL text, kept as given; nothing in this class parses or checks it.
     */
    @Column(name = "dsSql")
    private String dsSql;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getConnName() {
        return connName;
    }

    public void setConnName(String connName) {
        this.connName = connName;
    }

    public String getDsSql() {
        return dsSql;
    }

    public void setDsSql(String dsSql) {
        this.dsSql = dsSql;
    }
}
