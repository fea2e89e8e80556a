/*
 * Holds a connection name, an SQL string and an update info name. The JSONField annotations make
 * fastjson write the capitalized keys ConnName and SqlStr instead of the lowercased names it would
 * derive from the getters.
 */
package com.solronor.common;

import com.alibaba.fastjson.annotation.JSONField;

@SuppressWarnings("unused")
public class UpdateSql {

  private String ConnName;
  private String SqlStr;
  private String updateInfoName;

  @JSONField(name="ConnName")
  public String getConnName() {
    return ConnName;
  }

  public void setConnName(String connName) {
    ConnName = connName;
  }

  @JSONField(name="SqlStr")
  public String getSqlStr() {
    return SqlStr;
  }

  public void setSqlStr(String sqlStr) {
    SqlStr = sqlStr;
  }

  @JSONField(name="updateInfoName")
  public String getUpdateInfoName() {
    return updateInfoName;
  }

  public void setUpdateInfoName(String updateInfoName) {
    this.updateInfoName = updateInfoName;
  }

}
