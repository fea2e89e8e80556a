/*
 * Enum pairing each control type code, a numeric string, with its display name, plus a static
 * lookup from code to name.
 */
package com.solronor.util;

public enum ParamControlType {
    TYPE1("1","文本编辑框"),
    TYPE2("2","下拉框"),
    TYPE3("3","多选下拉框"),
    TYPE4("4","下拉树"),
    TYPE5("5","多选下拉树"),
    TYPE6("6","日期编辑框"),
    TYPE7("7","布尔值"),
    TYPE10("10","单选/复选"),
    TYPE12("12","日期时间编辑框"),
    TYPE13("13","日期编辑框(年月)"),
    TYPE14("14","无限级下拉树"),
    TYPE15("15","自定义下拉框列表"),
    TYPE16("16","自定义单选/复选");

    private String controlType;
    private String controlName;

    public String getControlType() {
        return controlType;
    }

    /**
     * Enum constants are single shared instances, so this setter changes the code for the whole
     * program and thus what getByType matches.
     */
    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getControlName() {
        return controlName;
    }

    public void setControlName(String controlName) {
        this.controlName = controlName;
    }

    /**
     * Scans the constants in declaration order and returns the name of the first one whose code
     * equals the argument. A code not listed, such as "8", gives null, and so does a null
     * argument, because equals is called on the stored code.
     */
    public static String getByType(String controlType){
        for(ParamControlType param : ParamControlType.values()){
            if(param.controlType.equals(controlType)){
                return param.controlName;
            }
        }
        return null;
    }

    ParamControlType(String controlType, String controlName) {
        this.controlName = controlName;
        this.controlType = controlType;
    }
}
