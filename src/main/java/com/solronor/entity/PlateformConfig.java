/*
 * JPA entity for one row of ef_sys_design_config, made of a generated key, a user id, row, column,
 * size and padding numbers, and several int and boolean settings. Because @Id sits on a field, the
 * provider uses field access and reads and writes the fields directly, so the getters and setters
 * serve other code and their names do not affect the mapping. Apart from id and isShowColIndex,
 * each field names its column with the field's own spelling.
 */
package com.solronor.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "ef_sys_design_config")
public class PlateformConfig {
    /**
     * The database's identity column assigns the key on insert; a new object holds 0 until the
     * provider writes the generated value back after persisting.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    /**
     * Kept as a plain int column, not a mapped association, so loading a config loads no user
     * object with it.
     */
    @Column(name = "userId")
    private int userId;
    @Column(name = "rowNums")
    private int rowNums;
    @Column(name = "colNums")
    private int colNums;
    @Column(name = "colWidth")
    private int colWidth;
    @Column(name = "rowHeight")
    private int rowHeight;
    /**
     * Primitive booleans and ints here cannot hold null; a new object has false or 0 in each
     * unless an initializer or setter says otherwise.
     */
    @Column(name = "isCenter")
    private boolean isCenter;
    @Column(name = "isAuto")
    private boolean isAuto;
    @Column(name = "isOne")
    private boolean isOne;
    @Column(name = "dataType")
    private int dataType;
    @Column(name = "dataSet")
    private int dataSet;
    @Column(name = "padTop")
    private int padTop;
    @Column(name = "padBottom")
    private int padBottom;
    @Column(name = "padLeft")
    private int padLeft;
    @Column(name = "padRight")
    private int padRight;
    /**
     * An explicit false equals the Java default, so isAlert, isPixel and isShowColIndex all read
     * false on a new object until their setters run.
     */
    @Column(name = "isAlert")
    private boolean isAlert = false;
    @Column(name = "isPixel")
    private boolean isPixel = false;
    @Column(columnDefinition="boolean default false")
    private boolean isShowColIndex = false;
    /**
     * The one String setting, so unlike the fields around it a new object holds null here.
     */
    @Column(name = "scaleFontColor")
    private String scaleFontColor;
    @Column(name = "scaleFontSize")
    private int scaleFontSize;

    /**
     * Each boolean pairs a getter named like the field with a setter that adds set in front, such
     * as isAlert and setIsAlert; the other booleans follow the same pattern.
     */
    public boolean isAlert() {
        return isAlert;
    }

    public void setIsAlert(boolean isAlert) {
        this.isAlert = isAlert;
    }

    public int getPadLeft() {
        return padLeft;
    }

    public void setPadLeft(int padLeft) {
        this.padLeft = padLeft;
    }

    public int getPadRight() {
        return padRight;
    }

    public void setPadRight(int padRight) {
        this.padRight = padRight;
    }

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

    public int getRowNums() {
        return rowNums;
    }

    public void setRowNums(int rowNums) {
        this.rowNums = rowNums;
    }

    public int getColNums() {
        return colNums;
    }

    public void setColNums(int colNums) {
        this.colNums = colNums;
    }

    public int getColWidth() {
        return colWidth;
    }

    public void setColWidth(int colWidth) {
        this.colWidth = colWidth;
    }

    public int getRowHeight() {
        return rowHeight;
    }

    public void setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
    }

    public boolean isCenter() {
        return isCenter;
    }

    public void setIsCenter(boolean isCenter) {
        this.isCenter = isCenter;
    }

    public boolean isAuto() {
        return isAuto;
    }

    public void setIsAuto(boolean isAuto) {
        this.isAuto = isAuto;
    }

    public boolean isOne() {
        return isOne;
    }

    public void setIsOne(boolean isOne) {
        this.isOne = isOne;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public int getDataSet() {
        return dataSet;
    }

    public void setDataSet(int dataSet) {
        this.dataSet = dataSet;
    }

    public int getPadTop() {
        return padTop;
    }

    public void setPadTop(int padTop) {
        this.padTop = padTop;
    }

    public int getPadBottom() {
        return padBottom;
    }

    public void setPadBottom(int padBottom) {
        this.padBottom = padBottom;
    }

    public boolean isPixel() {
        return isPixel;
    }

    public void setIsPixel(boolean isPixel) {
        this.isPixel = isPixel;
    }

    public boolean isShowColIndex() {
        return isShowColIndex;
    }

    public void setIsShowColIndex(boolean isShowColIndex) {
        this.isShowColIndex = isShowColIndex;
    }

    public String getScaleFontColor() {
        return scaleFontColor;
    }

    public void setScaleFontColor(String scaleFontColor) {
        this.scaleFontColor = scaleFontColor;
    }

    public int getScaleFontSize() {
        return scaleFontSize;
    }

    public void setScaleFontSize(int scaleFontSize) {
        this.scaleFontSize = scaleFontSize;
    }
}
