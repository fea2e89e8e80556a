/*
 * JPA entity for sys_department holding a departmentName, a pId and a companyId, with every column
 * named explicitly.
 */
package com.solronor.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "sys_department")
public class Department {
    /**
     * The database assigns the id on insert; a new, unsaved instance reports 0.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    @Column(name = "departmentName")
    private String departmentName;
    @Column(name = "pId")
    private int pId;
    /**
     * A plain int, not a JPA relation, so loading a department never loads a Company row; when
     * unset, it stays 0.
     */
    @Column(name = "companyId")
    private int companyId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public int getpId() {
        return pId;
    }

    public void setpId(int pId) {
        this.pId = pId;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }
}
