/*
 * Holds one download record: book details, save directory, file name, size, status, timing and two
 * ids that start at -1. getFullName joins savePath with the name from getFileName, so a leading
 * dot stored in the name never reaches the full path.
 */
package com.dralatro.studydownloadmanager.download;

import java.io.File;

public class DownItem {
    public String BookName;
    public String ClassId;
    public String PubCompany;
    public String Subject = "暂无信息";
    private String fileName;
    public int fileSize;
    public String UpTime;
    public String savePath;
    public String source;
    public String preferSite;
    public boolean isSelect = false;
    public int status;
    public String Layer;
    public String OldFilename;
    public long startTime;
    public long endTime;

    public int getStatus() {
        return status;
    }

    public int id = -1;

    public String getFullName() {
        return new File(savePath, getFileName()).getAbsolutePath();
    }

    public int getRefId() {
        return refId;
    }

    public int refId = -1;

    @Override
    public String toString() {
        // Falls back to the fixed text "DownItem" only when source is null; an empty source is
        // returned as is.
        if (source == null) {
            return "DownItem";
        } else {
            return source;
        }
    }

    /**
     * Drops one leading dot: ".a.pdf" gives "a.pdf" and "..a" gives ".a"; null and empty names are
     * returned unchanged, and "." gives an empty string.
     */
    public String getFileName() {
        return fileName != null && !fileName.isEmpty() && fileName.startsWith(".") ? fileName.substring(1) : fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
