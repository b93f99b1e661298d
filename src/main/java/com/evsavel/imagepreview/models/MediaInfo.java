/*
 * An image for the preview screen, made from the URLs that JavaScript hands to showBrowser.
 */
package com.evsavel.imagepreview.models;

import android.graphics.Rect;
import android.os.Parcel;

public class MediaInfo implements IThumbViewInfo {
    public String url;
    public String thumbUrl;
    public Rect bounds;

    public MediaInfo(String url) {
        this.url = url;
    }

    protected MediaInfo(Parcel in) {
        url = in.readString();
        thumbUrl = in.readString();
        bounds = in.readParcelable(Rect.class.getClassLoader());
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getThumbUrl() {
        return thumbUrl;
    }

    @Override
    public Rect getBounds() {
        return bounds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(thumbUrl);
        dest.writeParcelable(bounds, flags);
    }

    public static final Creator<MediaInfo> CREATOR = new Creator<MediaInfo>() {
        @Override
        public MediaInfo createFromParcel(Parcel in) {
            return new MediaInfo(in);
        }

        @Override
        public MediaInfo[] newArray(int size) {
            return new MediaInfo[size];
        }
    };
}
