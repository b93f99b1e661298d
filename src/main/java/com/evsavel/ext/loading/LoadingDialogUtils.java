/*
 * Builds, holds and dismisses one full-screen loading dialog shared through the static field
 * dialog. showDialog goes through getDialog, which calls createDialog only when no dialog is held
 * for the activity, and createDialog first dismisses any held dialog. dismissDialog ignores its refId and always
 * closes whichever dialog is held.
 */
package com.evsavel.ext.loading;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.evsavel.ext.loading.base.RefDialog;

public class LoadingDialogUtils {


    /**
     * Closes the held dialog, if there is one, and clears the field so the next getDialog builds a
     * new one.
     */
    public static void dismissDialog(int refId) throws Throwable {
        synchronized (RefDialog.class) {
            if (dialog != null) {

                dialog.dismiss();
                dialog = null;
            }
        }
    }

    /**
     * A dialog that is already held for this activity is returned as is, so loadingView,
     * cancelable and refId are used only when none is held or it belongs to another activity.
     */
    public static RefDialog getDialog(Activity activity, View loadingView, boolean cancelable,int refId) throws Throwable {
        synchronized (DialogFragment.class) {
            if (dialog == null || dialog.getOwnerActivity() != activity) {
                dialog = createDialog(activity, loadingView, cancelable,refId);
            }
            return dialog;
        }

    }

    public static RefDialog createDialog(Activity activity, View loadingView, boolean cancelable ,int refId) throws Throwable {
        // Clears any dialog still held before a new one is built.
        dismissDialog(-1);
        RefDialog dialog = new RefDialog(activity, R.style.EvsavelLoadingDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(cancelable);
        dialog.setRefId(refId);
        dialog.setContentView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        Window window = dialog.getWindow();
        if (window == null) {
            throw new RuntimeException("initDialog error , WindowManager can not be null.");
        }
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.windowAnimations = 0;
        // On API 28 and later the window is sized to the real display size, including system bars,
        // and laid out behind them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            Point outPoint = new Point();
            // If no window manager is returned, outPoint stays at 0 by 0 and the window gets those
            // sizes.
            if (windowManager != null) {
                windowManager.getDefaultDisplay().getRealSize(outPoint);
            }
            attrs.width = outPoint.x;
            attrs.height = outPoint.y;
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.EvsavelLoadingDialogAnimations);
        window.setAttributes(attrs);
        window.getDecorView().setPadding(0, 0, 0, 0);

        return dialog;
    }

    public static RefDialog dialog;

    /**
     * Stores the dialog in the static field and shows it.
     */
    public static RefDialog showDialog(Activity activity, View loadingView, boolean cancelable, int refId) throws Throwable {
        RefDialog dialog = getDialog(activity, loadingView, cancelable, refId);
        LoadingDialogUtils.dialog = dialog;
        if (dialog != null) {
            dialog.show();
        }

        return LoadingDialogUtils.dialog;
    }
}
