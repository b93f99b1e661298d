/*
 * Answers two questions about the running app through the context's PackageManager: what its own
 * PackageInfo is, and whether a named permission is granted to its package. Both methods fetch the
 * manager on each call and turn a missing manager or a thrown exception into a neutral null or
 * false.
 */
package com.evsavel.trace.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class PackageManagerWrapper {

    // Members
    public final Context context;

    // Constructor
    public PackageManagerWrapper(@NonNull Context context) {
        this.context = context;
    }


    @Nullable
    public PackageInfo getPackageInfo() {
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return null;
        }

        try {
            // Flags of 0 request only the basic PackageInfo fields, with no extra sections such as
            // permissions or signatures.
            return pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
        }

        return null;
    }



    public boolean hasPermission(@NonNull String permission) {
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return false;
        }

        try {
            return pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        } catch (RuntimeException ignored) {

        }

        return false;
    }
}
