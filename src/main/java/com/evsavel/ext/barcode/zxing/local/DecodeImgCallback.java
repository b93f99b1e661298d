/*
 * Outcome of decoding a barcode from an image file.
 */
package com.evsavel.ext.barcode.zxing.local;

import com.google.zxing.Result;

public interface DecodeImgCallback {
    void onDecodeSuccess(Result result);

    void onDecodeFailed();
}
