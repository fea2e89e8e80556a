/*
 * Bundles one sheet's name with its records and picture files as a plain data holder; the lists
 * are stored as given and are null until set.
 */
package com.solronor.common;

import com.solronor.entity.PicFile;

import java.util.List;

@SuppressWarnings("unused")
public class RecordSheet {

  private String sheetName;
  private List<Record> records;
  private List<PicFile> files;

  public String getSheetName() {
    return sheetName;
  }

  public void setSheetName(String sheetName) {
    this.sheetName = sheetName;
  }

  public List<Record> getRecords() {
    return records;
  }

  public void setRecords(List<Record> records) {
    this.records = records;
  }

  public List<PicFile> getFiles() {
    return files;
  }

  public void setFiles(List<PicFile> files) {
    this.files = files;
  }

}
