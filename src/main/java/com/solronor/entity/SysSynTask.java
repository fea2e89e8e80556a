/*
 * JPA entity for sys_syn_task describing a task for one companyId. It holds a source side (name,
 * URL, user, password, SQL), a target side with the same fields plus targetQuery, and a
 * taskSchedule string. Unlike the other entities here, it implements Serializable, so instances
 * can pass through Java serialization.
 */
package com.solronor.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import java.io.Serializable;

@Entity
@Table(name = "sys_syn_task")
public class SysSynTask implements Serializable {
    /**
     * Identity-generated key; it reads 0 until insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    @Column(name = "companyId")
    private int companyId;
    @Column(name = "taskName")
    private String taskName;
    @Column(name = "taskDes")
    private String taskDes;
    /**
     * The source connection is given in full as name, URL, user and password columns, not as a
     * reference to a stored connection.
     */
    @Column(name = "sourceName")
    private String sourceName;
    @Column(name = "sourceUrl")
    private String sourceUrl;
    @Column(name = "sourceUser")
    private String sourceUser;
    /**
     * Both sourcePass and targetPass are stored and returned as set. Because no field is
     * transient, serializing a task writes them out as well.
     */
    @Column(name = "sourcePass")
    private String sourcePass;
    @Column(name = "sourceSql")
    private String sourceSql;
    @Column(name = "targetName")
    private String targetName;
    @Column(name = "targetUrl")
    private String targetUrl;
    @Column(name = "targetUser")
    private String targetUser;
    @Column(name = "targetPass")
    private String targetPass;
    /**
     * The target carries two separate free-text SQL columns, targetSql and targetQuery, and this
     * class does not relate them.
     */
    @Column(name = "targetSql")
    private String targetSql;
    @Column(name = "targetQuery")
    private String targetQuery;
    /**
     * Kept as a plain string; this class checks no schedule syntax.
     */
    @Column(name = "taskSchedule")
    private String taskSchedule;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getTaskDes() {
        return taskDes;
    }

    public void setTaskDes(String taskDes) {
        this.taskDes = taskDes;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public String getSourceUser() {
        return sourceUser;
    }

    public void setSourceUser(String sourceUser) {
        this.sourceUser = sourceUser;
    }

    public String getSourcePass() {
        return sourcePass;
    }

    public void setSourcePass(String sourcePass) {
        this.sourcePass = sourcePass;
    }

    public String getSourceSql() {
        return sourceSql;
    }

    public void setSourceSql(String sourceSql) {
        this.sourceSql = sourceSql;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getTargetUser() {
        return targetUser;
    }

    public void setTargetUser(String targetUser) {
        this.targetUser = targetUser;
    }

    public String getTargetPass() {
        return targetPass;
    }

    public void setTargetPass(String targetPass) {
        this.targetPass = targetPass;
    }

    public String getTargetSql() {
        return targetSql;
    }

    public void setTargetSql(String targetSql) {
        this.targetSql = targetSql;
    }

    public String getTargetQuery() {
        return targetQuery;
    }

    public void setTargetQuery(String targetQuery) {
        this.targetQuery = targetQuery;
    }

    public String getTaskSchedule() {
        return taskSchedule;
    }

    public void setTaskSchedule(String taskSchedule) {
        this.taskSchedule = taskSchedule;
    }
}
