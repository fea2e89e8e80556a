/*
 * JPA entity for sys_mobile_temp_order, each row pairing a userId and a tempId with a type string
 * and an integer tempOrder.
 */
package com.solronor.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "sys_mobile_temp_order")
public class MobileTempOrder {
    /**
     * The database assigns the id on insert; before that, it reads 0.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    /**
     * userId and tempId are raw ids, not mapped associations, so no related rows are loaded with
     * this entity.
     */
    @Column(name = "userId")
    private int userId;
    @Column(name = "tempId")
    private int tempId;
    @Column(name = "type")
    private String type;
    /**
     * A plain int; nothing in this class keeps the values unique or gap-free for a user.
     */
    @Column(name = "tempOrder")
    private int tempOrder;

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

    public int getTempId() {
        return tempId;
    }

    public void setTempId(int tempId) {
        this.tempId = tempId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getTempOrder() {
        return tempOrder;
    }

    public void setTempOrder(int tempOrder) {
        this.tempOrder = tempOrder;
    }
}
