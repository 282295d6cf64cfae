/*
 * Title-less confirmation dialog holding a message and two buttons. It attaches no click handling,
 * so callers wire the public buttons and set the text through setMessage.
 */
package com.dralatro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.dralatro.studydownloadmanager.R;

/**
 * Offers a newer catalogue found on the update server.
 */
public class CheckDbUpBookDialog extends Dialog {
    public TextView tv_update_sure;
    public TextView tv_update_cancel;
    private TextView tv_message;

    public CheckDbUpBookDialog(Context context) {
        super(context);
        // Must precede setContentView, because window features cannot be requested after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_check_db_update);
        tv_message = (TextView) findViewById(R.id.tv_update_message);
        tv_update_sure = (TextView) findViewById(R.id.tv_update_sure);
        tv_update_cancel = (TextView) findViewById(R.id.tv_update_cancel);
    }

    public void setMessage(String message) {
        tv_message.setText(message);
    }
}
