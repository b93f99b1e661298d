/*
 * Receives a captured file's path, or null when nothing was captured.
 */
package com.evsavel.mediapicker;

public interface CameraShootCallBack {
    void onResult(String imagePath);
}
