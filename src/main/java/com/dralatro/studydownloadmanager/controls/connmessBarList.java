/*
 * Drives a ListView's scroll position from code. Touch and generic motion events are consumed and
 * focus is turned off, so the user cannot scroll it. A pixel position maps to a row, curPos /
 * itemHeight, plus an offset, curPos % itemHeight.
 */
package com.dralatro.studydownloadmanager.controls;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class connmessBarList {
    private ListView listView;
    private int itemHeight = 1;
    private int EvMoveSize = 1;

    public connmessBarList(ListView list, ArrayAdapter<String> mTypeAdapters,
                           int itemHeight, int EvMoveSize) {
        this.itemHeight = itemHeight;
        this.EvMoveSize = EvMoveSize;
        listView = list;
        listView.setAdapter(mTypeAdapters);
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        listView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        listView.setFocusable(false);
    }

    public void listViewMove(int curPos) {
        if (listView == null || listView.getCount() <= 0 || itemHeight == 0)
            return;
        // On a row boundary the list snaps to that row. Otherwise it scrolls by the fixed
        // EvMoveSize pixels, not by the remainder.
        if ((curPos % itemHeight) == 0) {
            listView.setSelection(curPos / itemHeight);
        } else {
            listView.smoothScrollBy(EvMoveSize, 0);
        }
    }

    public void onResumeConnmess(int curPos) {
        if (itemHeight == 0)
            return;
        // Unlike listViewMove, this restores the exact offset: curPos 100 with itemHeight 40 gives
        // row 2 plus 20 px, with no animation.
        listView.setSelection(curPos / itemHeight);
        listView.smoothScrollBy(curPos % itemHeight, 0);
    }
}
