/*
 * Drives the back camera (android.hardware.Camera) for the scanner: opens it on the preview
 * surface, starts and stops the preview, hands single preview frames to a handler for decoding,
 * switches the torch and focuses on a touched point.
 */
package com.evsavel.ext.barcode.zxing.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.Collections;

public final class CameraManager {
    private final Context context;
    private Camera camera;
    /**
     * Tracks whether startPreview has run since the last stop, so repeated start or stop calls do
     * nothing.
     */
    private boolean previewing;
    /**
     * Holds the flash mode last set on the camera. closeDriver clears it because a newly opened
     * camera starts with the torch off.
     */
    private boolean torch;

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            // Camera.open returns the first back-facing camera, or null when the device has none.
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("No camera to open");
            }
        }
        // The surface is set on every call, so a new SurfaceHolder is bound even when the camera
        // is already open.
        camera.setPreviewDisplay(holder);
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            // Releasing the camera lets other apps open it. The flags are reset so the next
            // openDriver and startPreview start from a clean state.
            camera.release();
            camera = null;
            previewing = false;
            torch = false;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            // Clears a pending one-shot callback, so a frame arriving after the stop is not handed
            // to a decode handler.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /** The next preview frame goes to the handler as message (data, width, height). */
    public synchronized void requestPreviewFrame(final Handler handler, final int message) {
        if (camera != null && previewing) {
            // A one-shot callback delivers only the next frame. The caller must ask again for
            // every frame it wants, as CaptureActivityHandler does after each failed decode.
            camera.setOneShotPreviewCallback((data, cam) -> {
                Camera.Size size = cam.getParameters().getPreviewSize();
                // arg1 is the width, arg2 is the height and obj is the raw frame, which is the
                // order buildLuminanceSource takes.
                handler.obtainMessage(message, size.width, size.height, data).sendToTarget();
            });
        }
    }

    public synchronized void setTorch(boolean on) {
        if (camera != null && on != torch) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            // Recorded only after setParameters returns, so if it throws, the flag keeps the old
            // mode.
            torch = on;
        }
    }

    public synchronized boolean isTorchEnable() {
        return torch;
    }

    /** Focuses on a 100 px square around the touched point, in the camera's -1000..1000 space. */
    public synchronized void focusOnTouch(MotionEvent event) {
        if (camera == null) {
            return;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Maps screen pixels to the -1000..1000 range using the screen axes as they are, with no
        // rotation. On a 1080 px wide screen, a touch at 540 gives 0 and a touch at 0 gives -1000.
        int x = (int) (event.getX() / metrics.widthPixels * 2000 - 1000);
        int y = (int) (event.getY() / metrics.heightPixels * 2000 - 1000);
        // The square is 100 units wide and is clamped at the edges. For example, x = -1000 gives a
        // left of -1000 and a right of -950, so the area shrinks near a border.
        Rect area = new Rect(Math.max(-1000, x - 50), Math.max(-1000, y - 50), Math.min(1000, x + 50), Math.min(1000, y + 50));
        Camera.Parameters parameters = camera.getParameters();
        // Focus areas are set only when the camera supports them. Otherwise autofocus runs on the
        // camera's own area.
        if (parameters.getMaxNumFocusAreas() > 0) {
            parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
            camera.setParameters(parameters);
        }
        camera.autoFocus(null);
    }

    /** The scan box on screen: three quarters of the width, 350 to 600 px, centred. */
    public Rect getFramingRect() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // On a 1080 px wide screen, three quarters is 810, capped to 600. On a 400 px wide screen
        // it is 300, raised to 350.
        int side = Math.min(600, Math.max(350, metrics.widthPixels * 3 / 4));
        int left = (metrics.widthPixels - side) / 2;
        // Centred on the full display height, so it lines up with the preview only when the
        // preview fills the screen.
        int top = (metrics.heightPixels - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        // The crop starts at 0,0 and spans the full width and height, so the whole frame is
        // decoded rather than only the framing rect. It is not mirrored.
        return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
    }
}
