/*
 * Plain bean, not a JPA entity, pairing a file name with a file path; both stay null until set.
 */
package com.solronor.entity;

public class PicFile {
    private String fileName;
    private String filePath;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
