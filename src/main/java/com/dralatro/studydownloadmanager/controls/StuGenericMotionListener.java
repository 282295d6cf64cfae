/*
 * Consumes a generic scroll event only when its vertical scroll value is negative and itemSize is
 * below maxItemSize. Every other event passes on to the view.
 */
package com.dralatro.studydownloadmanager.controls;

import android.view.MotionEvent;
import android.view.View;

public class StuGenericMotionListener implements View.OnGenericMotionListener {
    private int maxItemSize = -1;
    private int itemSize = -1;

    public StuGenericMotionListener(int itemSize, int maxItemSize) {
        this.itemSize = itemSize;
        this.maxItemSize = maxItemSize;
    }

    /**
     * Lets the caller keep the current count up to date, while maxItemSize stays fixed.
     */
    public void setItemSize(int itemSize) {
        this.itemSize = itemSize;
    }

    @Override
    public boolean onGenericMotion(View v, MotionEvent event) {
        // Returning true consumes the scroll, so the view does not scroll for it.
        return event.getAction() == MotionEvent.ACTION_SCROLL
                && event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f
                && itemSize < maxItemSize;
    }

}
