/*
 * Title-less dialog with a name label and two buttons, exposed as public fields. The caller fills
 * in the name and attaches the actions.
 */
package com.dralatro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.dralatro.studydownloadmanager.R;

/**
 * Confirms deleting a book or cancelling its download.
 */
public class DeleteBookDialog extends Dialog {
    public TextView tv_bookname;
    public TextView tv_boodelete;
    public TextView tv_bookcancel;

    public DeleteBookDialog(Context context) {
        super(context);
        // Done before setContentView, the only point where window features can still be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_delete_book);
        tv_bookname = (TextView) findViewById(R.id.tv_bookname);
        tv_boodelete = (TextView) findViewById(R.id.tv_boodelete);
        tv_bookcancel = (TextView) findViewById(R.id.tv_bookcancel);
    }
}
