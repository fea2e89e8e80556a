/*
 * Maps sys_template_type rows onto a JPA entity holding a name, a pid, a userId and an order_num,
 * with plain accessors and no logic of its own.
 */
package com.solronor.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "sys_template_type")
public class TemplateType {
    /**
     * id is generated by the database on insert and is 0 on a new instance.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    @Column(name = "name")
    private String name;
    /**
     * pid is a primitive int, so it holds 0 until set; nothing here checks it against another row.
     */
    @Column(name = "pid")
    private int pid;
    @Column(name = "userId")
    private int userId;
    /**
     * order_num keeps its underscore in the field and accessor names, so property binding uses
     * order_num; the class itself applies no ordering.
     */
    @Column(name = "order_num")
    private int order_num;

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

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getOrder_num() {
        return order_num;
    }

    public void setOrder_num(int order_num) {
        this.order_num = order_num;
    }
}
