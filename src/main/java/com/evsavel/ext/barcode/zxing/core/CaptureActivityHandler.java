/*
 * Runs the scan loop of CaptureActivity: preview frames go to a decode thread, which reads them
 * with zxing for the formats and hints given; a found code goes back to the activity's
 * handleDecode with its greyscale bitmap, and a frame without one asks for the next frame.
 * Message 4105 restarts the preview and the decoding.
 */
package com.evsavel.ext.barcode.zxing.core;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.evsavel.ext.barcode.CaptureActivity;
import com.evsavel.ext.barcode.zxing.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public final class CaptureActivityHandler extends Handler {
    /**
     * Message codes shared by this main-thread handler and the decode handler. The decode thread
     * acts on DECODE and QUIT, and the main thread acts on RESTART_PREVIEW, DECODE_SUCCEEDED and
     * DECODE_FAILED.
     */
    public static final int DECODE = 4101;
    public static final int DECODE_SUCCEEDED = 4102;
    public static final int DECODE_FAILED = 4103;
    public static final int QUIT = 4104;
    public static final int RESTART_PREVIEW = 4105;

    private final CaptureActivity activity;
    private final CameraManager cameraManager;
    private final HandlerThread decodeThread = new HandlerThread("barcode-decode");
    /**
     * Runs on decodeThread, which is the only thread that uses the reader, so the reader needs no
     * lock.
     */
    private final Handler decodeHandler;
    /**
     * Main-thread flag. It is false after a success or after quitSynchronously, so a DECODE_FAILED
     * that arrives late does not ask for another frame.
     */
    private boolean running;

    public CaptureActivityHandler(CaptureActivity activity, Collection<BarcodeFormat> decodeFormats,
                                  Map<DecodeHintType, ?> baseHints, String characterSet, CameraManager cameraManager) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
        final MultiFormatReader reader = new MultiFormatReader();
        // An EnumMap copy, so the caller's baseHints map is never changed.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        // Put after putAll, so these formats replace any POSSIBLE_FORMATS in baseHints. A null or
        // empty collection falls back to the eight formats listed.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats == null || decodeFormats.isEmpty()
                ? EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
                BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODE_128, BarcodeFormat.CODE_39)
                : decodeFormats);
        // Likewise replaces any CHARACTER_SET in baseHints, but only when one is given.
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == QUIT) {
                    // Ends the decode thread's loop, so frames still queued after QUIT are never
                    // decoded.
                    getLooper().quit();
                    return;
                }
                if (message.what != DECODE) {
                    return;
                }
                PlanarYUVLuminanceSource source =
                        cameraManager.buildLuminanceSource((byte[]) message.obj, message.arg1, message.arg2);
                Result result = null;
                try {
                    // decodeWithState reuses the hints set once above instead of taking hints on
                    // every call.
                    result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
                } catch (ReaderException notFound) {
                    // no code in this frame
                } finally {
                    // Resets the reader after every frame, whether or not a code was found, so the
                    // next frame starts fresh.
                    reader.reset();
                }
                if (result == null) {
                    CaptureActivityHandler.this.obtainMessage(DECODE_FAILED).sendToTarget();
                } else {
                    // renderThumbnail gives a reduced greyscale image of the frame, which becomes
                    // the bitmap shown with the result.
                    int[] pixels = source.renderThumbnail();
                    Bitmap bitmap = Bitmap.createBitmap(pixels, source.getThumbnailWidth(),
                            source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
                    // The result and the bitmap travel together in one Object[], which
                    // handleMessage unpacks in the same order.
                    CaptureActivityHandler.this.obtainMessage(DECODE_SUCCEEDED, new Object[]{result, bitmap}).sendToTarget();
                }
            }
        };
        running = true;
        // restartPreviewAndDecode calls startPreview again, but the previewing guard in
        // CameraManager makes that second call do nothing.
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        // The loop runs like this: a frame request leads to DECODE on the decode thread, then
        // DECODE_FAILED back here, then the next frame request. It continues until
        // DECODE_SUCCEEDED clears running. After that, only RESTART_PREVIEW starts it again.
        switch (message.what) {
            case RESTART_PREVIEW:
                running = true;
                restartPreviewAndDecode();
                break;
            case DECODE_SUCCEEDED:
                running = false;
                Object[] found = (Object[]) message.obj;
                // Scanning stays stopped after this call. Sending RESTART_PREVIEW resumes it.
                activity.handleDecode((Result) found[0], (Bitmap) found[1]);
                break;
            case DECODE_FAILED:
                if (running) {
                    cameraManager.requestPreviewFrame(decodeHandler, DECODE);
                }
                break;
            default:
                break;
        }
    }

    private void restartPreviewAndDecode() {
        cameraManager.startPreview();
        cameraManager.requestPreviewFrame(decodeHandler, DECODE);
        activity.refreshViewfinder();
    }

    public void quitSynchronously() {
        running = false;
        // Stopping the preview also clears the one-shot callback, so no new frame is sent to the
        // decode thread.
        cameraManager.stopPreview();
        decodeHandler.obtainMessage(QUIT).sendToTarget();
        try {
            // Waits at most 500 ms for the decode thread. If a decode takes longer, this returns
            // and the thread ends after the decode finishes.
            decodeThread.join(500);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that join cleared, so callers further up can still see
            // the interrupt.
            Thread.currentThread().interrupt();
        }
        // Drops replies already queued on the main thread, so the activity is not called after it
        // has asked to quit.
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
        removeMessages(RESTART_PREVIEW);
    }
}
