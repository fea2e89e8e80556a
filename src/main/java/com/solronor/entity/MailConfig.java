/*
 * JPA entity for sys_mail_config holding one set of mail settings per row: companyid, gateway,
 * port, account, password, an isssl int and a memo.
 */
package com.solronor.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "sys_mail_config")
public class MailConfig {
    /**
     * Identity-generated key; it reads 0 until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    /**
     * Spelled companyid in lower case in both the field and the column name, unlike companyId in
     * the other entities, and the accessors follow that spelling.
     */
    @Column(name = "companyid")
    private int companyid;
    @Column(name = "gateway")
    private String gateway;
    @Column(name = "port")
    private int port;
    @Column(name = "account")
    private String account;
    /**
     * Stored and returned exactly as set; this class does no encoding of its own.
     */
    @Column(name = "password")
    private String password;
    /**
     * An int, not a boolean, and this class puts no limit on the values it can take.
     */
    @Column(name = "isssl")
    private int isssl;
    @Column(name = "memo")
    private String memo;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCompanyid() {
        return companyid;
    }

    public void setCompanyid(int companyid) {
        this.companyid = companyid;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getIsssl() {
        return isssl;
    }

    public void setIsssl(int isssl) {
        this.isssl = isssl;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }
}
