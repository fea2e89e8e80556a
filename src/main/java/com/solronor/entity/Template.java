/*
 * Maps sys_template rows onto a JPA entity with plain accessors. Flag types are mixed: status is a
 * boolean, while isOpen and isCache are Strings, and cacheTime and createTime are text as well.
 * The fields template_order and template_num keep their underscores, and their accessors follow
 * that same spelling.
 */
package com.solronor.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "sys_template")
public class Template {
    /**
     * id is filled by the database through IDENTITY on insert and reads 0 before that.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    @Column(name = "name")
    private String name;
    @Column(name = "path")
    private String path;
    @Column(name = "userId")
    private int userId;
    @Column(name = "typeId")
    private int typeId;
    @Column(name = "clientType")
    private String clientType;
    /**
     * status maps to a boolean column, and its getter is isStatus, so JavaBeans-based binding sees
     * the property as status.
     */
    @Column(name = "status")
    private boolean status;
    /**
     * isOpen and isCache are Strings rather than booleans, so callers compare them against the
     * stored text; this class defines no allowed values for either.
     */
    @Column(name = "isOpen")
    private String isOpen;
    @Column(name = "isCache")
    private String isCache;
    /**
     * cacheTime is text, like the cacheTime fields of the cache and record entities; no parsing
     * happens here.
     */
    @Column(name = "cacheTime")
    private String cacheTime;
    @Column(name = "createTime")
    private String createTime;
    /**
     * template_order and template_num keep their underscores in both the field and the accessor
     * names, so frameworks binding by property name use those exact names; renaming either side
     * changes the binding.
     */
    @Column(name = "template_order")
    private int template_order;
    @Column(name = "template_num")
    private String template_num;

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

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getIsOpen() {
        return isOpen;
    }

    public void setIsOpen(String isOpen) {
        this.isOpen = isOpen;
    }

    public String getIsCache() {
        return isCache;
    }

    public void setIsCache(String isCache) {
        this.isCache = isCache;
    }

    public String getCacheTime() {
        return cacheTime;
    }

    public void setCacheTime(String cacheTime) {
        this.cacheTime = cacheTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getTemplate_order() {
        return template_order;
    }

    public void setTemplate_order(int template_order) {
        this.template_order = template_order;
    }

    public String getTemplate_num() {
        return template_num;
    }

    public void setTemplate_num(String template_num) {
        this.template_num = template_num;
    }
}
