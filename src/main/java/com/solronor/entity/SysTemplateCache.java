/*
 * Maps each row of the sys_template_cache table onto a JPA entity with plain getters and setters
 * and no logic of its own. The key is an IDENTITY column, so the database fills id on insert, and
 * a new instance holds 0 until then.
 */
package com.solronor.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "sys_template_cache")
public class SysTemplateCache {
    /**
     * IDENTITY generation leaves id at the int default 0 on a new object; the persistence provider
     * sets it from the database after the insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    @Column(name = "templateId")
    private int templateId;
    @Column(name = "serNum")
    private String serNum;
    /**
     * paramStr and cacheTime are raw strings with no parsing or format check here, so any format
     * rule lives where they are written.
     */
    @Column(name = "paramStr")
    private String paramStr;
    @Column(name = "cacheTime")
    private String cacheTime;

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

    public String getSerNum() {
        return serNum;
    }

    public void setSerNum(String serNum) {
        this.serNum = serNum;
    }

    public String getParamStr() {
        return paramStr;
    }

    public void setParamStr(String paramStr) {
        this.paramStr = paramStr;
    }

    public String getCacheTime() {
        return cacheTime;
    }

    public void setCacheTime(String cacheTime) {
        this.cacheTime = cacheTime;
    }
}
