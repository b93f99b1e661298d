/*
 * Callback that receives an activity result's request code, result code and possibly null data
 * Intent.
 */
package com.zenvivex.yourbox.utils;

import android.content.Intent;

import org.jetbrains.annotations.Nullable;

public interface OnActivityCallback {
    void onActivityResult(int requestCode, int resultCode, @Nullable Intent data);
}
