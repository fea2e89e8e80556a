/*
 * Adds a last view time and a preview count to what Template holds, the same two values
 * SysTemplateCount keeps, so one object carries a template with its counter.
 */
package com.solronor.entity;

public class TemplateWithCount extends Template {
    private String lastViewTime;
    private int previewTimes;

    public String getLastViewTime() {
        return lastViewTime;
    }

    public void setLastViewTime(String lastViewTime) {
        this.lastViewTime = lastViewTime;
    }

    public int getPreviewTimes() {
        return previewTimes;
    }

    public void setPreviewTimes(int previewTimes) {
        this.previewTimes = previewTimes;
    }
}
