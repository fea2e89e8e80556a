/*
 * Maps rows of sys_template_record onto a JPA entity that keeps a template id and name together
 * with a user id, user name and company id. It also has the same serNum, paramStr and cacheTime
 * fields as the cache entity. Accessors are plain, with no validation or derived values.
 */
package com.solronor.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "sys_template_record")
public class SysTemplateRecord {
    /**
     * The database assigns id on insert through IDENTITY, so a new, unsaved record reads 0.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    @Column(name = "templateId")
    private int templateId;
    /**
     * templateName and userName are stored copies next to the ids; nothing in this class keeps
     * them in step with the rows those ids point to.
     */
    @Column(name = "templateName")
    private String templateName;
    /**
     * userId and companyId are primitive ints, so they cannot hold null, and a new instance reads
     * 0 until they are set.
     */
    @Column(name = "userId")
    private int userId;
    @Column(name = "userName")
    private String userName;
    @Column(name = "companyId")
    private int companyId;
    @Column(name = "serNum")
    private String serNum;
    @Column(name = "paramStr")
    private String paramStr;
    /**
     * cacheTime is kept as text; comparing or ordering it needs parsing in the caller.
     */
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

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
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
