package com.dralatro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.dralatro.studydownloadmanager.R;

/**
 * Asks what to do with a running download: pause it, cancel it, or close the question.
 */
public class SelectDownLoadDialog extends Dialog {
    public View btn_pause;
    public View btn_cancel;
    public View btn_dismiss;

    public SelectDownLoadDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select_download);
        btn_pause = findViewById(R.id.btn_pause);
        btn_cancel = findViewById(R.id.btn_cancel);
        btn_dismiss = findViewById(R.id.btn_dismiss);
    }
}
