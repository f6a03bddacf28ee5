/*
 * Reports whether the device has a connected active network and, if not, shows an error alert
 * whose dismissal can close the calling activity; the one-argument form always closes it.
 */
package org.garratix.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.garratix.app.R;

public class NetworkCheck {

    public static boolean checkNetwork(final Activity activity) {
        return checkNetwork(activity, true);
    }

    /**
     * Returns false as soon as the alert is shown, without waiting for the user to dismiss it.
     */
    public static boolean checkNetwork(final Activity activity, final boolean finishActivity) {
        boolean isNetworkAvailable = false;
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A null result means there is no active network, so it is treated as offline.
        if (networkInfo != null && networkInfo.isConnected()) {
            isNetworkAvailable = true;
        } else {
            MsgBox.alert(activity, R.string.network_error_title, R.string.network_error_message, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Final parameters let the anonymous listener read them after this method has
                    // returned.
                    if (finishActivity)
                        activity.finish();
                }
            });
        }
        return isNetworkAvailable;
    }

}
