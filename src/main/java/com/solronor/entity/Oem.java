/*
 * JPA entity for sys_oem holding four string fields (name, company, team, product), a path string
 * and three int columns isshowpclogin, isshowpcleftmenu and isshowico.
 */
package com.solronor.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "sys_oem")
public class Oem {
    /**
     * Identity-generated key that reads 0 before insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    /**
     * All eight non-id columns are named explicitly, and each column name matches its field name.
     */
    @Column(name = "name")
    private String name;
    @Column(name = "company")
    private String company;
    @Column(name = "team")
    private String team;
    @Column(name = "product")
    private String product;
    /**
     * Kept as a plain string; this class neither checks nor resolves it.
     */
    @Column(name = "path")
    private String path;
    /**
     * The three isshow columns are ints, not booleans, and each one reads 0 on a new instance
     * until set.
     */
    @Column(name = "isshowpclogin")
    private int isshowpclogin;
    @Column(name = "isshowpcleftmenu")
    private int isshowpcleftmenu;
    @Column(name = "isshowico")
    private int isshowico;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getTeam() {
        return team;
    }

    public void setTeam(String team) {
        this.team = team;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getIsshowpclogin() {
        return isshowpclogin;
    }

    public void setIsshowpclogin(int isshowpclogin) {
        this.isshowpclogin = isshowpclogin;
    }

    public int getIsshowpcleftmenu() {
        return isshowpcleftmenu;
    }

    public void setIsshowpcleftmenu(int isshowpcleftmenu) {
        this.isshowpcleftmenu = isshowpcleftmenu;
    }

    public int getIsshowico() {
        return isshowico;
    }

    public void setIsshowico(int isshowico) {
        this.isshowico = isshowico;
    }
}
