/*
 * Carries the edits submitted for one sheet: changed cells, added-row cell relations and deleted
 * entries. It has plain accessors and no checks, so any list left unset stays null.
 */
package com.solronor.common;

import java.util.List;

@SuppressWarnings("unused")
public class CheckUploadDataVO {

  private String sheetName;
  private List<UploadDataXyVO> updateData;
  /**
   * Kept as raw strings, unlike the update and delete lists, which hold typed entries.
   */
  private List<String> addRowCellRelation;
  private List<DeleteDataXyVO> deleteData;

  public List<DeleteDataXyVO> getDeleteData() {
    return deleteData;
  }

  public void setDeleteData(List<DeleteDataXyVO> deleteData) {
    this.deleteData = deleteData;
  }

  public String getSheetName() {
    return sheetName;
  }

  public void setSheetName(String sheetName) {
    this.sheetName = sheetName;
  }

  public List<UploadDataXyVO> getUpdateData() {
    return updateData;
  }

  public void setUpdateData(List<UploadDataXyVO> updateData) {
    this.updateData = updateData;
  }

  public List<String> getAddRowCellRelation() {
    return addRowCellRelation;
  }

  public void setAddRowCellRelation(List<String> addRowCellRelation) {
    this.addRowCellRelation = addRowCellRelation;
  }

}
