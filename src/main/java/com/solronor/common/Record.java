/*
 * Mutable bean pairing a connection string with a list of SQL strings; getSqlStrs hands back the
 * stored list reference itself.
 */
package com.solronor.common;

import java.util.List;

public class Record {
    private String conn;
    private List<String> sqlStrs;

    public String getConn() {
        return conn;
    }

    public void setConn(String conn) {
        this.conn = conn;
    }

    public List<String> getSqlStrs() {
        return sqlStrs;
    }

    public void setSqlStrs(List<String> sqlStrs) {
        this.sqlStrs = sqlStrs;
    }
}
