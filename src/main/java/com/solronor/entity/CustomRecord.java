/*
 * Holds a connection string and an upload name together with a list of SQL strings; the list is
 * stored and handed back as the same reference, so a caller changing it changes this record.
 */
package com.solronor.entity;

import java.util.List;

public class CustomRecord {
    private String conn;
    private String uploadName;
    private List<String> sqlStrs;

    public String getConn() {
        return conn;
    }

    public void setConn(String conn) {
        this.conn = conn;
    }

    public String getUploadName() {
        return uploadName;
    }

    public void setUploadName(String uploadName) {
        this.uploadName = uploadName;
    }

    public List<String> getSqlStrs() {
        return sqlStrs;
    }

    public void setSqlStrs(List<String> sqlStrs) {
        this.sqlStrs = sqlStrs;
    }
}
