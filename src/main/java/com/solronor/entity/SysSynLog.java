/*
 * JPA entity for sys_syn_log holding a taskId, a taskName, an executeTime, an operationType, a
 * result and an errorMessage.
 */
package com.solronor.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "sys_syn_log")
public class SysSynLog {
    /**
     * Identity-generated key that reads 0 before insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    /**
     * A plain int plus a separately stored name string, not a mapped relation to SysSynTask.
     */
    @Column(name = "taskId")
    private int taskId;
    @Column(name = "taskName")
    private String taskName;
    /**
     * Stored as a String, with no format imposed here.
     */
    @Column(name = "executeTime")
    private String executeTime;
    @Column(name = "operationType")
    private String operationType;
    @Column(name = "result")
    private String result;
    /**
     * Stays null unless the writer sets it.
     */
    @Column(name = "errorMessage")
    private String errorMessage;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getExecuteTime() {
        return executeTime;
    }

    public void setExecuteTime(String executeTime) {
        this.executeTime = executeTime;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
