/*
 * Maps sys_task rows onto a JPA entity. Apart from the generated int key, every column is held as
 * a String, including taskId, templateId, userId and the status and time fields. Callers therefore
 * convert and compare these values as text.
 */
package com.solronor.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "sys_task")
public class Task {
    /**
     * The int id is the database key generated by IDENTITY; taskId is a separate String column and
     * is not linked to it here.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    @Column(name = "taskId")
    private String taskId;
    /**
     * templateId and userId are Strings here, while Template.id and User.id are ints, so matching
     * them needs a conversion in the caller or in the query.
     */
    @Column(name = "templateId")
    private String templateId;
    /**
     * params is stored as one opaque string; this class neither parses nor checks it.
     */
    @Column(name = "params")
    private String params;
    /**
     * taskStatus and createTime have no allowed values or format defined in this class; any such
     * rule lives where they are written.
     */
    @Column(name = "taskStatus")
    private String taskStatus;
    @Column(name = "createTime")
    private String createTime;
    @Column(name = "userId")
    private String userId;
    @Column(name = "userName")
    private String userName;
    @Column(name = "pathId")
    private String pathId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPathId() {
        return pathId;
    }

    public void setPathId(String pathId) {
        this.pathId = pathId;
    }
}
