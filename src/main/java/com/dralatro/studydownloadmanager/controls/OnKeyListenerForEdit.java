/*
 * Key listener that hides the soft keyboard attached to editView when the down D-pad key is
 * pressed.
 */
package com.dralatro.studydownloadmanager.controls;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class OnKeyListenerForEdit implements View.OnKeyListener {
    Context context;
    EditText editView;

    public OnKeyListenerForEdit(Context context, EditText editView) {
        this.context = context;
        this.editView = editView;
    }

    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only key-down is handled, so the key-up of the same press does nothing here.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    InputMethodManager imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(
                            editView.getWindowToken(), 0);
                    break;
                default:
                    break;
            }
        }

        // Returns false in every case, so the key still reaches the view's normal handling.
        return false;
    }
}
