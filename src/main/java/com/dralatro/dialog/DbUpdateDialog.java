/*
 * Title-less dialog whose views are all public fields for the caller to fill in and toggle. It
 * sets no text, visibility or progress itself, so what it shows depends wholly on the caller.
 */
package com.dralatro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dralatro.studydownloadmanager.R;

/**
 * Shows the catalogue update: a status text, or the versions and the download progress.
 */
public class DbUpdateDialog extends Dialog {
    public TextView mText_check;
    public TextView mText_version;
    public TextView mText_progress;
    public View mLinear_info;
    public ProgressBar mProgress;

    public DbUpdateDialog(Context context) {
        super(context);
        // The feature request has to come before setContentView, and the view lookups only after
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_db_update);
        mText_check = (TextView) findViewById(R.id.db_update_check);
        mText_version = (TextView) findViewById(R.id.db_update_version);
        mText_progress = (TextView) findViewById(R.id.db_update_progress_text);
        mLinear_info = findViewById(R.id.db_update_info);
        mProgress = (ProgressBar) findViewById(R.id.db_update_progress);
    }
}
