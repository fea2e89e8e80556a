/*
 * JPA entity for sys_share_datasource tying a userId and a sharedId to a connection name.
 */
package com.solronor.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "sys_share_datasource")
public class SysShareDatasource {
    /**
     * The database assigns the id on insert; a new instance reads 0.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    @Column(name = "userId")
    private int userId;
    /**
     * Both ids are plain ints without relations, so the mapping itself does not say which side
     * shares with which.
     */
    @Column(name = "sharedId")
    private int sharedId;
    @Column(name = "connName")
    private String connName;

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

    public int getSharedId() {
        return sharedId;
    }

    public void setSharedId(int sharedId) {
        this.sharedId = sharedId;
    }

    public String getConnName() {
        return connName;
    }

    public void setConnName(String connName) {
        this.connName = connName;
    }
}
