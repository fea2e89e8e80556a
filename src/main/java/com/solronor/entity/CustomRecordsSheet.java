/*
 * Groups CustomRecord objects under a sheet name; the list is kept by reference with no copy or
 * null check, so it stays null until set.
 */
package com.solronor.entity;

import java.util.List;

public class CustomRecordsSheet {
    private String sheetName;
    private List<CustomRecord> customRecords;

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public List<CustomRecord> getCustomRecords() {
        return customRecords;
    }

    public void setCustomRecords(List<CustomRecord> customRecords) {
        this.customRecords = customRecords;
    }
}
