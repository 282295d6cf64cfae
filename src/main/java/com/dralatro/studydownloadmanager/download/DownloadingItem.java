/*
 * Carries the state of one download segment: start, end and current positions, links to a resource
 * and a parent record, a retry count and flags.
 */
package com.dralatro.studydownloadmanager.download;

public class DownloadingItem {
    public int id;
    public int startPos;
    public int endPos;
    public int curPos;
    public int refResId;
    public int refId;
    public int retryCounter = 0;
    public boolean nospacePro = false;
    public int perSize = 0;
    public boolean isLastTaskItem = false;

    @Override
    public String toString() {
        return "downloadingItem:" + refResId;
    }
}
