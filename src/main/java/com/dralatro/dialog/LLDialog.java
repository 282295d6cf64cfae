/*
 * Title-less two-button question dialog. The buttons are public fields with no listeners, so the
 * caller decides what each choice does.
 */
package com.dralatro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.dralatro.studydownloadmanager.R;

/**
 * Asks before a download goes over mobile data (流量).
 */
public class LLDialog extends Dialog {
    public TextView mText_sure;
    public TextView mText_cancel;

    public LLDialog(Context context) {
        super(context);
        // Needed ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_ll);
        mText_sure = (TextView) findViewById(R.id.ll_sure);
        mText_cancel = (TextView) findViewById(R.id.ll_cancel);
    }
}
