/*
 * Base fragment whose recycle hook does nothing and whose back-press hook returns false.
 */
package com.dralatro.studydownloadmanager.controls;

import android.support.v4.app.Fragment;

public class BaseFragment extends  Fragment{
    protected void recycle(){

    }
    public boolean onBackPressed() {
        return false;
    }

}
