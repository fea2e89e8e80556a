/*
 * JPA entity for sys_sql_log holding a templateName, a pathId, params, dataSql and a createTime,
 * plus the user and the company, each stored both by id and by name.
 */
package com.solronor.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "sys_sql_log")
public class SqlLog {
    /**
     * Identity-generated key; it reads 0 until insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    @Column(name = "templateName")
    private String templateName;
    @Column(name = "pathId")
    private int pathId;
    @Column(name = "params")
    private String params;
    /**
     * params and dataSql are free-form text, and this class neither parses nor checks them.
     */
    @Column(name = "dataSql")
    private String dataSql;
    /**
     * Held as a String, so its format is whatever the writer supplies.
     */
    @Column(name = "createTime")
    private String createTime;
    /**
     * The user and company ids sit next to name strings as plain columns, not as associations to
     * other entities, so the two can differ if they are set inconsistently.
     */
    @Column(name = "userId")
    private int userId;
    @Column(name = "userName")
    private String userName;
    @Column(name = "companyId")
    private int companyId;
    @Column(name = "companyName")
    private String companyName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public int getPathId() {
        return pathId;
    }

    public void setPathId(int pathId) {
        this.pathId = pathId;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getDataSql() {
        return dataSql;
    }

    public void setDataSql(String dataSql) {
        this.dataSql = dataSql;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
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

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }
}
