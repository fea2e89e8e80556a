/*
 * JPA entity for sys_template_count that keeps a template id, a preview counter and the last
 * viewer per row, storing both the ids and the names of that user and company. The names are
 * stored copies, so a later rename elsewhere leaves rows already written unchanged. The id has no
 * getter or setter; the provider fills it through field access because @Id sits on the field.
 */
package com.solronor.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "sys_template_count")
public class SysTemplateCount {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    /**
     * A plain int with no unique constraint declared here, so this class alone does not stop two
     * rows sharing one templateId.
     */
    @Column(name = "templateId")
    private int templateId;
    /**
     * Nothing here increments it; an int addition past Integer.MAX_VALUE wraps to a negative
     * number.
     */
    @Column(name = "previewTimes")
    private int previewTimes;
    /**
     * Stored as a String, so its format comes from the code that writes it.
     */
    @Column(name = "lastViewTime")
    private String lastViewTime;
    @Column(name = "lastViewUserId")
    private int lastViewUserId;
    @Column(name = "lastViewUserName")
    private String lastViewUserName;
    @Column(name = "lastViewCompanyId")
    private int lastViewCompanyId;
    @Column(name = "lastViewCompanyName")
    private String lastViewCompanyName;

    public int getTemplateId() {
        return templateId;
    }

    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    public int getPreviewTimes() {
        return previewTimes;
    }

    public void setPreviewTimes(int previewTimes) {
        this.previewTimes = previewTimes;
    }

    public String getLastViewTime() {
        return lastViewTime;
    }

    public void setLastViewTime(String lastViewTime) {
        this.lastViewTime = lastViewTime;
    }

    public int getLastViewUserId() {
        return lastViewUserId;
    }

    public void setLastViewUserId(int lastViewUserId) {
        this.lastViewUserId = lastViewUserId;
    }

    public String getLastViewUserName() {
        return lastViewUserName;
    }

    public void setLastViewUserName(String lastViewUserName) {
        this.lastViewUserName = lastViewUserName;
    }

    public int getLastViewCompanyId() {
        return lastViewCompanyId;
    }

    public void setLastViewCompanyId(int lastViewCompanyId) {
        this.lastViewCompanyId = lastViewCompanyId;
    }

    public String getLastViewCompanyName() {
        return lastViewCompanyName;
    }

    public void setLastViewCompanyName(String lastViewCompanyName) {
        this.lastViewCompanyName = lastViewCompanyName;
    }
}
