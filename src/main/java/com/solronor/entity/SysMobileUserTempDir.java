/*
 * JPA entity for sys_mobile_user_temp_dir, each row joining a userId, a tempId and a tempdirId.
 */
package com.solronor.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "sys_mobile_user_temp_dir")
public class SysMobileUserTempDir {
    /**
     * The database assigns the id on insert; it is 0 before that.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    /**
     * All three links are raw ints with no JPA relations, and an unset one holds 0.
     */
    @Column(name = "userId")
    private int userId;
    @Column(name = "tempId")
    private int tempId;
    @Column(name = "tempdirId")
    private int tempdirId;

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

    public int getTempId() {
        return tempId;
    }

    public void setTempId(int tempId) {
        this.tempId = tempId;
    }

    public int getTempdirId() {
        return tempdirId;
    }

    public void setTempdirId(int tempdirId) {
        this.tempdirId = tempdirId;
    }
}
