/*
 * Builds non-cancelable AlertDialogs from a layout inflated with the app's chosen locale through
 * AppLocales.wrapWithLocale. It attaches one click listener to whichever of four known button and
 * link views the layout contains. The listener tells clicks apart by view. The dialog's background
 * is made transparent so the layout draws its own frame.
 */
package com.zenvivex.yourbox.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.LayoutRes;

import com.zenvivex.yourbox.R;

public class DialogUtils {

    public static void setClickListenerIfPresent(View root, View.OnClickListener listener) {
        if (root != null) {
            root.setOnClickListener(listener);
        }
    }

    public static void bindDialogClickListeners(View root, View.OnClickListener listener) {
        // A null listener skips binding and leaves the views without handlers.
        if (root == null || listener == null) {
            return;
        }
        setClickListenerIfPresent(root.findViewById(R.id.btn_left), listener);
        setClickListenerIfPresent(root.findViewById(R.id.btn_right), listener);
        setClickListenerIfPresent(root.findViewById(R.id.tv_privacy), listener);
        setClickListenerIfPresent(root.findViewById(R.id.tv_rule), listener);
    }

    public static AlertDialog createDialog(Context context, @LayoutRes int layoutResId, View.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Only inflation uses the locale-wrapped context; the dialog itself is built on the
        // original context.
        View dialogView = LayoutInflater.from(AppLocales.wrapWithLocale(context)).inflate(layoutResId, null);
        bindDialogClickListeners(dialogView, listener);

        builder.setView(dialogView);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // 去掉自带的边框
        return dialog;
    }
}
