package com.dralatro.studydownloadmanager;

import android.content.Context;

/**
 * GridGradeAdapter's grid; its names are no grade names, so they show as they are.
 */
public class GridSubjectAdapter extends GridGradeAdapter {
    public GridSubjectAdapter(Context context, String[] list) {
        super(context, list);
    }
}
