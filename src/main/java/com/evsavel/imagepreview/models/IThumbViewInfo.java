/*
 * One item of the image preview: the original image's URL, its thumbnail's URL and where the
 * thumbnail sits on screen. Items travel to the preview screen as a Parcelable list.
 */
package com.evsavel.imagepreview.models;

import android.graphics.Rect;
import android.os.Parcelable;

public interface IThumbViewInfo extends Parcelable {
    String getUrl();

    String getThumbUrl();

    Rect getBounds();
}
