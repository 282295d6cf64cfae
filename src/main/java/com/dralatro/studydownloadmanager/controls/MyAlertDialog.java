/*
 * Wraps an AlertDialog that shows a custom layout. The constructor creates and shows the dialog at
 * once, then looks up the title, message, icon, divider, progress and button views from its
 * window, and every setter edits those views directly. Buttons are built in code and added to one
 * button row, and the positive button goes after any button already there. The drawable setters
 * act on the most recently created button of each kind, so they do nothing until that button
 * exists.
 */
package com.dralatro.studydownloadmanager.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dralatro.studydownloadmanager.R;

public class MyAlertDialog {
    private TextView titleView;
    private TextView messageView;
    private LinearLayout view;
    private LinearLayout buttonLayout;
    private ImageView icon;
    private ImageView fenge;
    private AlertDialog ad;
    private ProgressBar titlepro;
    private Context context;
    private Button positiveButton;
    private Button negativeButton;

    @SuppressWarnings("deprecation")
    public MyAlertDialog(Context context) {
        this.context = context;
        ad = new AlertDialog.Builder(context, R.style.fullscreen_dialog).create();
        // The dialog installs its own content when it is first shown, so it is shown first and the
        // custom layout set afterwards replaces that content.
        ad.show();
        Window window = ad.getWindow();
        window.setContentView(R.layout.custom_dialog_view);
        titleView = (TextView) window.findViewById(R.id.title);
        messageView = (TextView) window.findViewById(R.id.message);
        buttonLayout = (LinearLayout) window.findViewById(R.id.buttonLayout);
        view = (LinearLayout) window.findViewById(R.id.view);
        icon = (ImageView) window.findViewById(R.id.icon);
        fenge = (ImageView) window.findViewById(R.id.fengeimg);
        titlepro = (ProgressBar) window.findViewById(R.id.titlepro);
        // The title spinner starts hidden, and setTitleProgressBar makes it visible.
        titlepro.setVisibility(View.GONE);
    }

    /**
     * visibility is a View visibility constant. It is applied only when it differs from the
     * current one.
     */
    public void setTitleProgressBar(int visibility) {
        if (titlepro.getVisibility() != visibility)
            titlepro.setVisibility(visibility);
    }

    public void setFenge(int fengeId) {
        fenge.setBackgroundResource(fengeId);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setCancelable(boolean cancelable) {
        ad.setCancelable(cancelable);
    }

    public void setIcon(int res) {
        icon.setImageResource(res);
    }

    public void setView(View itemView) {
        // A custom view takes the message's place: the message is hidden and itemView is appended
        // to the container, so repeated calls stack views.
        if (messageView.getVisibility() == View.VISIBLE) {
            messageView.setVisibility(View.GONE);
        }
        view.addView(itemView);
    }

    public void setTitle(String message, int color) {
        // -1 keeps the current colour. Opaque white, 0xffffffff, is also -1 as an int, so it is
        // skipped too.
        if (color != -1)
            titleView.setTextColor(color);
        titleView.setText(message);
    }

    public void setMessage(int resId) {
        // The int version shows the message again if setView hid it. The String version does not,
        // so text set that way after setView stays hidden.
        if (messageView.getVisibility() == View.GONE) {
            messageView.setVisibility(View.VISIBLE);
        }
        messageView.setText(resId);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setPositiveButton(String message, int drawableId,
                                  View.OnClickListener listener) {
        // Each call creates and adds a new button, and the field keeps only the latest one.
        positiveButton = new Button(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        positiveButton.setLayoutParams(layoutParams);
        positiveButton.setBackgroundResource(drawableId);
        positiveButton.setText(message);
        positiveButton.setTextColor(0xffffffff);
        // setTextSize(float) takes scaled pixels. The 20 in setMargins below is in raw pixels.
        positiveButton.setTextSize(20);

        positiveButton.setOnClickListener(listener);

        // With one button already present, the positive button goes at index 1, after it, with a
        // 20 px left margin. With an empty row it becomes the only child, with no margin.
        if (buttonLayout.getChildCount() > 0) {
            layoutParams.setMargins(20, 0, 0, 0);
            positiveButton.setLayoutParams(layoutParams);
            buttonLayout.addView(positiveButton, 1);
        } else {
            positiveButton.setLayoutParams(layoutParams);
            buttonLayout.addView(positiveButton);
        }
    }

    public void setPositiveButtonDrawable(int drawableId) {
        if (positiveButton != null) {
            // -1 hides the button, and any other value shows it with that background.
            if (drawableId == -1)
                positiveButton.setVisibility(View.GONE);
            else {
                positiveButton.setVisibility(View.VISIBLE);
                positiveButton.setBackgroundResource(drawableId);
            }
        }
    }

    public void setNegativeButton(String message, int drawableId,
                                  View.OnClickListener listener) {
        negativeButton = new Button(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        negativeButton.setLayoutParams(layoutParams);
        negativeButton.setBackgroundResource(drawableId);
        negativeButton.setText(message);
        negativeButton.setTextColor(0xffffffff);
        negativeButton.setTextSize(20);

        negativeButton.setOnClickListener(listener);

        // Always appended with no margin, so calling this after setPositiveButton puts the
        // negative button after the positive one.
        buttonLayout.addView(negativeButton);
    }

    public void setNegativeButtonDrawable(int drawableId) {
        if (negativeButton != null) {
            // Same rule as setPositiveButtonDrawable: -1 hides the button, and any other value
            // shows it with that background.
            if (drawableId == -1)
                negativeButton.setVisibility(View.GONE);
            else {
                negativeButton.setVisibility(View.VISIBLE);
                negativeButton.setBackgroundResource(drawableId);
            }
        }
    }

    public void setOnKeyListener(DialogInterface.OnKeyListener listener) {
        ad.setOnKeyListener(listener);
    }

    public void setOnDismissLisitener(DialogInterface.OnDismissListener listener) {
        ad.setOnDismissListener(listener);
    }

    public void dismiss() {
        ad.dismiss();
    }

    public void show() {
        // Shows the same dialog again, since the constructor already showed it once.
        ad.show();
    }

    public boolean isShowing() {
        return ad.isShowing();
    }
}
