/*
 * Mirrors a download record for display, adding total and downloaded counts. getFileName and
 * getFullName drop a leading dot from the stored name, as DownItem does.
 */
package com.dralatro.studydownloadmanager.download;

import java.io.File;

public class DownloadingItemForUI {
    private String fileName;
    public String source;
    public String oldFilename;
    public String BookName;
    public String ClassId;
    public String PubCompany;
    public String Subject="暂无信息";
    public String Layer;
    public String UpTime;
    public String savePath;
    public int status;
    public boolean isSelect = false;
    public int total;
    public int downloaded;
    public int refResId;
    public int retryCounter;
    public int perSize = 0;

    public int id = -1;
    public int refId = -1;

    @Override
    public String toString() {
        // Prints the name without its leading dot, then '#' and refResId, for example "a.pdf#7".
        return getFileName() + '#' + refResId;
    }

    public String getFullName() {
        return new File(savePath, getFileName()).getAbsolutePath();
    }

    public String getFileName() {
        return fileName != null && !fileName.isEmpty() && fileName.startsWith(".") ? fileName.substring(1) : fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Returns refResId, not the refId field; the two are kept separately.
     */
    public int getRefId() {
        return refResId;
    }
}
