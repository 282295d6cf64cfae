package com.dralatro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.dralatro.studydownloadmanager.R;

/**
 * Tells that there is no network; one button leads to the Wi-Fi settings.
 */
public class NetWorkDialog extends Dialog {
    public TextView tv_net_set;
    public TextView tv_net_return;

    public NetWorkDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_network);
        tv_net_set = (TextView) findViewById(R.id.tv_net_set);
        tv_net_return = (TextView) findViewById(R.id.tv_net_return);
    }
}
