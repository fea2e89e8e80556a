/*
 * JPA entity for sys_tb_log holding a userId and userName, a companyId, a templateId and
 * templateName, a tbTime, the tbSql text, a state string and a connName.
 */
package com.solronor.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "sys_tb_log")
public class SysTbLog {
    /**
     * The database assigns the id on insert; before that, it is 0.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    @Column(name = "userId")
    private int userId;
    @Column(name = "userName")
    private String userName;
    @Column(name = "companyId")
    private int companyId;
    @Column(name = "templateId")
    private int templateId;
    @Column(name = "templateName")
    private String templateName;
    /**
     * Held as a String, with no format imposed by this class.
     */
    @Column(name = "tbTime")
    private String tbTime;
    /**
     * Free-form SQL text, stored as given.
     */
    @Column(name = "tbSql")
    private String tbSql;
    /**
     * A String here, unlike the int state in Message, and this class does not check it against any
     * set of values.
     */
    @Column(name = "state")
    private String state;
    /**
     * Names a connection by string rather than through a mapped relation.
     */
    @Column(name = "connName")
    private String connName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public String getTbTime() {
        return tbTime;
    }

    public void setTbTime(String tbTime) {
        this.tbTime = tbTime;
    }

    public String getTbSql() {
        return tbSql;
    }

    public void setTbSql(String tbSql) {
        this.tbSql = tbSql;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getConnName() {
        return connName;
    }

    public void setConnName(String connName) {
        this.connName = connName;
    }
}
