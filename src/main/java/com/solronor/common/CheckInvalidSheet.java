package com.solronor.common;

import java.util.List;

@SuppressWarnings("unused")
public class CheckInvalidSheet {

  private String sheetName;
  private List<CheckInvaildCells> invaildCells;

  public String getSheetName() {
    return sheetName;
  }

  public void setSheetName(String sheetName) {
    this.sheetName = sheetName;
  }

  public List<CheckInvaildCells> getInvaildCells() {
    return invaildCells;
  }

  public void setInvaildCells(List<CheckInvaildCells> invaildCells) {
    this.invaildCells = invaildCells;
  }

}
