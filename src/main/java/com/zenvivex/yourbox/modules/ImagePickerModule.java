/*
 * Lets JavaScript open ImagePickActivity and receive the picked file. imagePicke reads the picker
 * type and an optional crop flag, then starts the activity with a callback. That callback settles
 * the promise: a non-empty url resolves with the extra parameters plus url, size and MIME data,
 * and an empty one rejects.
 */
package com.zenvivex.yourbox.modules;

import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.zenvivex.yourbox.utils.media.ImagePickActivity;
import com.evsavel.mediapicker.utils.compress.ImageUtil;

import java.util.Map;

public class ImagePickerModule extends ReactContextBaseJavaModule {
    public static final String TAG = "ImagePickerModule";

    public ImagePickerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @ReactMethod
    public void imagePicke(ReadableMap params, Promise promise) {
        if (getCurrentActivity() == null) {
            promise.reject("error", "no current activity");
            return;
        }
        String showtype = params.getString("type");
        // Crop is enabled only for the exact string "1"; an absent key keeps "0", and a value like
        // "true" also leaves it off.
        String crop = "0";
        if (params.hasKey("crop")) {
            crop = params.getString("crop");
        }
        ImagePickActivity.start(getCurrentActivity(), showtype, TextUtils.equals(crop, "1"), new ImagePickActivity.ImagePickerCallBack() {
            @Override
            public void onResult(String url, String originUrl, Map<String, Object> params) {

                WritableMap map = Arguments.createMap();
                if (!TextUtils.isEmpty(url)) {
                    // Extras are stringified by concatenation, so a null value becomes "null"; the
                    // fixed keys written afterwards overwrite any extra of the same name.
                    for (Map.Entry<String, Object> data : params.entrySet()) {
                        map.putString(data.getKey(), "" + data.getValue());
                    }
                    map.putString("url", url);
                    map.putString("uploadUri", url);
                    map.putString("originUrl", originUrl);
                    map.putString("size", ImageUtil.getFormattedFileSize(url));
                    map.putString("mediaType", ImageUtil.getMimeType(url));
                    promise.resolve(map);
                } else {
                    map.putString("code", "-1");
                    // Rejects with a map whose code is "-1".
                    promise.reject("error", map);
                }
            }
        });
    }
}
