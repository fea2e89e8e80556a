/*
 * JPA entity for one row of sys_combine_templates with a generated key, a user id, a name, a row
 * number and several text columns. Template ids and names are each kept in a single String column,
 * not as mapped associations, so reading a row loads no template rows, and the layout inside each
 * string is set by the code that writes it.
 */
package com.solronor.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "sys_combine_templates")
public class SysCombineTemplates {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    @Column(name = "templateIds")
    private String templateIds;
    @Column(name = "rowNumber")
    private int rowNumber;
    /**
     * params and ratio are free text to this class; no format is checked here, and ratio is not
     * stored as a number.
     */
    @Column(name = "params")
    private String params;
    @Column(name = "ratio")
    private String ratio;
    @Column(name = "cname")
    private String cname;
    @Column(name = "userId")
    private int userId;
    @Column(name = "templateNames")
    private String templateNames;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTemplateIds() {
        return templateIds;
    }

    public void setTemplateIds(String templateIds) {
        this.templateIds = templateIds;
    }

    public int getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(int rowNumber) {
        this.rowNumber = rowNumber;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getRatio() {
        return ratio;
    }

    public void setRatio(String ratio) {
        this.ratio = ratio;
    }

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getTemplateNames() {
        return templateNames;
    }

    public void setTemplateNames(String templateNames) {
        this.templateNames = templateNames;
    }
}
