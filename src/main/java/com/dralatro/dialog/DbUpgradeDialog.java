package com.dralatro.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * The catalogue swap's dialog; the screens only ask whether it shows and close it.
 */
public class DbUpgradeDialog extends Dialog {
    public DbUpgradeDialog(Context context) {
        super(context);
    }
}
