/*
 * Shows alert messages through one Android dialog that is built on the first show call and then
 * reused, with each call swapping in the new message before showing it.
 */
package com.welvotro.cchessonline.ui;

import android.app.AlertDialog;
import android.content.Context;

import com.welvotro.cchess.commonui.ResourceIds;
import com.welvotro.cchessonline.R;

public class AlertPopup {
    private AlertDialog dialog;
    private Context context;

    public AlertPopup(Context context) {
        this.context = context;
    }

    public void show(String msg) {
        if (null == dialog) {
            // With a null listener the OK button only closes the dialog.
            dialog = new AlertDialog.Builder(context).setIcon(R.drawable.alert_dialog_icon).setTitle(" ").setPositiveButton(ResourceIds.string.ok, null).create();
        }

        dialog.setMessage(msg);
        dialog.show();
    }
}
