package org.garratix.app.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class MsgBox {

    /**
     * Shows an alert with an OK button. The listener runs however the alert is dismissed.
     */
    public static void alert(Activity activity, int titleRes, int messageRes,
                             DialogInterface.OnDismissListener onDismiss) {
        new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(onDismiss)
                .show();
    }
}
