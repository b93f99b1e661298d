/*
 * Shows or dismisses a dialog only when the call can act: both arguments are non-null, the dialog
 * is in the opposite state, and an Activity context is not finishing.
 */
package com.evsavel.debugstools.libs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;

public class DialogUtils {
    public static final String TAG = "DialogUtils";

    public static void dismissDialog(Context context, Dialog dialog) {
        if (context != null && dialog != null && dialog.isShowing()) {
            // A finishing Activity ends the call here with only a debug log, so the dialog is left
            // as it is.
            if (context instanceof Activity && ((Activity) context).isFinishing()) {
                Log.d(TAG, "dismissDialog isFinishing");
                return;
            }
            // Any exception from dismiss is logged, not rethrown, so callers never see the
            // failure.
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Log.e(TAG, "dismissDialog", e);
            }
        }
    }

    public static void showDialog(Context context, Dialog dialog) {
        if (context != null && dialog != null && !dialog.isShowing()) {
            if (context instanceof Activity && ((Activity) context).isFinishing()) {
                Log.d(TAG, "showDialog isFinishing");
                return;
            }
            // As with dismiss, a failure to show is only logged.
            try {
                dialog.show();
            } catch (Exception e) {
                Log.e(TAG, "showDialog", e);
            }
        }
    }
}
