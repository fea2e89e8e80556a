/*
 * JPA entity for ef_sys_private holding a key string, an int localId and the text columns colDef1
 * and colDef2. Its key uses GenerationType.AUTO, so the provider picks the strategy, unlike the
 * identity keys of the other entities. Fields without @Column are still mapped, under names
 * derived from the fields.
 */
package com.solronor.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "ef_sys_private")
public class SysPrivateKey {
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;
    private int localId;
    /**
     * A generated schema sizes this column to 1000 characters; the length attribute shapes only
     * generated DDL and is not checked when the value is set.
     */
    @Column(length = 1000)
    private String privateKey;
    private String colDef1;
    private String colDef2;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public String getColDef1() {
        return colDef1;
    }

    public void setColDef1(String colDef1) {
        this.colDef1 = colDef1;
    }

    public String getColDef2() {
        return colDef2;
    }

    public void setColDef2(String colDef2) {
        this.colDef2 = colDef2;
    }
}
