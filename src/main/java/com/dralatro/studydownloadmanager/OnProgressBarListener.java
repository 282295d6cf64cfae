/*
 * Callback that receives a progress value together with its maximum.
 */
package com.dralatro.studydownloadmanager;

public interface OnProgressBarListener {
    void onProgressChange(int current, int max);
}
