/*
 * Shows a downloaded file's details in a MyAlertDialog. The constructor inflates the details
 * layout and builds the dialog with a title, an optional divider and optional buttons.
 * showBookMessageDialog later fills the text fields, sets the icon and title, and reskins or hides
 * the buttons. Because MyAlertDialog shows itself when created, the dialog is already visible once
 * the constructor returns.
 */
package com.dralatro.studydownloadmanager.controls;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dralatro.studydownloadmanager.R;

public class bookMessageDialog {
    private Context context;
    private MyAlertDialog messageDialog;
    private View alertParent;
    private TextView txtFileName = null;
    private TextView txtFileSize = null;
    private TextView txtDownTime = null;
    private TextView txtSaveUrl = null;
    private TextView txtPubCmp = null;
    private TextView txtPubInfo = null;
    private TextView txtTeacher = null;
    private Handler handler;

    /**
     * fenge, rightBtn and leftBtn are drawable ids, and -1 leaves out the divider or that button.
     */
    public bookMessageDialog(Context context,Handler handler,int fenge, int rightBtn, int leftBtn) {
        this.handler = handler;
        this.context = context;
        alertParent = LayoutInflater.from(context).inflate(
                R.layout.downloaded_popup, null);
        txtFileName = (TextView) alertParent.findViewById(R.id.txtFileName);
        txtFileSize = (TextView) alertParent.findViewById(R.id.txtFileSize);
        txtDownTime = (TextView) alertParent
                .findViewById(R.id.txtDownloadTime);
        txtSaveUrl = (TextView) alertParent
                .findViewById(R.id.txtDownloadSaveUrl);
        txtPubCmp = (TextView) alertParent.findViewById(R.id.txtPubCompany);
        txtPubInfo = (TextView) alertParent.findViewById(R.id.txtPubInfo);
        txtTeacher = (TextView) alertParent.findViewById(R.id.txtTeacher);
        // Inside the constructor messageDialog is still null, so this block always runs.
        if (messageDialog == null) {
            messageDialog = new MyAlertDialog(context);
            messageDialog.setView(alertParent);
            messageDialog.setIcon(R.drawable.bookicon11);
            messageDialog.setTitle("文件信息", context.getResources().getColor(R.color.dialog_bookmessage));
            if(fenge != -1)
                messageDialog.setFenge(fenge);
            if (rightBtn != -1) {
                // The right button becomes the negative one and is added first, so the left,
                // positive button is placed after it in the row.
                messageDialog.setNegativeButton("", rightBtn,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Posts code 57 to the handler passed in, with no object and zero
                                // arguments, then closes the dialog.
                                Utils.sendMessageWithDetails(handler, 57,
                                        null, 0, 0, 0);
                                messageDialog.dismiss();
                            }
                        });
            }
            if (leftBtn != -1) {
                messageDialog.setPositiveButton("", leftBtn,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                messageDialog.dismiss();
                            }
                        });
            }

        }
    }

    /**
     * rightBtn and leftBtn here are drawable ids, or -1 to hide that button. A button left out in
     * the constructor stays absent whatever is passed. url fills the save-location field.
     */
    public void showBookMessageDialog(String buttonMes, int rightBtn, int leftBtn,
                                      String bookName, String url, String fileSize,
                                      String downTime, String pubCmp,
                                      String pubInfo, String teacher,String nowname,int icon) {

        txtFileName.setText(bookName);
        txtFileSize.setText(fileSize);
        txtDownTime.setText(downTime);
        txtSaveUrl.setText(url);
        txtPubCmp.setText(pubCmp);
        txtPubInfo.setText(pubInfo);
        txtTeacher.setText(teacher);
        messageDialog.setIcon(icon);
        messageDialog.setTitle(nowname,context.getResources().getColor(R.color.dialog_bookmessage));
        messageDialog.setNegativeButtonDrawable(rightBtn);
        messageDialog.setPositiveButtonDrawable(leftBtn);
        // The dialog is shown only when hidden, so repeated calls just refresh what it displays.
        if (!messageDialog.isShowing()){
            messageDialog.show();
        }
    }

    public void dismissDialog(){
        messageDialog.dismiss();
    }

    public void showDialog(){
        messageDialog.show();
    }

    public boolean isDialogShow(){
        return  messageDialog.isShowing();
    }
}
