/*
 * Mutable holder pairing a sheet name with its list of invalid cells; setters store values as
 * given, and both fields stay null until set.
 */
package com.solronor.common;

import java.util.List;

@SuppressWarnings("unused")
public class CheckInvalidSheet {

  private String sheetName;
  private List<CheckInvalidCells> invaildCells;

  public String getSheetName() {
    return sheetName;
  }

  public void setSheetName(String sheetName) {
    this.sheetName = sheetName;
  }

  public List<CheckInvalidCells> getInvaildCells() {
    return invaildCells;
  }

  /**
   * Keeps the caller's list reference, so later changes to that list show through the getter.
   */
  public void setInvaildCells(List<CheckInvalidCells> invaildCells) {
    this.invaildCells = invaildCells;
  }

}
