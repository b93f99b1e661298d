/*
 * Dialog carrying the integer id under which showLoading stores it, so hideLoading can pick the
 * dialog branch by type.
 */
package com.evsavel.ext.loading.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class RefDialog extends Dialog implements  BaseWeakRef{

    /**
     * Stays -1 until setRefId is called, which createDialog does right after construction.
     */
    public int refId = -1;

    @Override
    public int getRefId() {
        return refId;
    }

    @Override
    public void setRefId(int id) {
        refId = id;
    }

    public RefDialog(@NonNull Context context) {
        super(context);
    }

    public RefDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    public RefDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }
}
