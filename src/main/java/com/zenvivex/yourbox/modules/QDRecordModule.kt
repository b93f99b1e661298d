/*
 * Records microphone audio as 16 kHz mono 16-bit PCM, encodes it in fixed 60 ms frames through the
 * native functions, and sends each encoded frame to JavaScript as a "QDRecordMessage" event.
 * startRecord sets up the AudioRecord and the native encoder, then starts a reader thread that
 * cuts the PCM into frames. stopRecord, cancelRecord and releaseResource all go through
 * stopInternal, which clears the recording flag, waits for the thread to end and frees both
 * resources. The permission methods report on and request RECORD_AUDIO, and a shared-preferences
 * flag records whether the system prompt was ever requested.
 */
package com.zenvivex.yourbox.modules

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.core.PermissionAwareActivity
import java.util.concurrent.atomic.AtomicBoolean

class QDRecordModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val EVENT_NAME = "QDRecordMessage"
        private const val PREFS_NAME = "qd_record_module"
        private const val KEY_PERMISSION_REQUESTED = "record_permission_requested"
        private const val REQUEST_RECORD_AUDIO = 13091
        private const val TAG = "QDRecordModule"
        private const val SAMPLE_RATE = 16000
        private const val CHANNELS = 1
        private const val BIT_RATE = 16000
        private const val FRAME_MS = 60
        private const val FRAME_SAMPLES = SAMPLE_RATE * FRAME_MS / 1000  // 960 samples
        private const val FRAME_BYTES = FRAME_SAMPLES * 2                 // 1920 bytes (16-bit PCM)

        /**
         * The native library is loaded when the companion is initialized, before any external
         * function of this class can run.
         */
        init {
            System.loadLibrary("alpha_video")
        }
    }

    /**
     * Shared between the JS-called methods and the reader thread; the thread loops only while this
     * is true.
     */
    private val recording = AtomicBoolean(false)
    private var audioRecord: AudioRecord? = null
    private var recordThread: Thread? = null
    private var recordStartTimeMs = 0L
    private var permissionPromise: Promise? = null
    /**
     * Zero means no encoder; set in startRecord and reset to zero by releaseNativeEncoder.
     */
    private var nativeEncoderPtr: Long = 0L
    /**
     * Counts successful encodes so that logging is thinned: frames 1 to 10 and every 100th frame
     * are logged.
     */
    private var encodeFrameCount = 0

    /**
     * True when the system would show a rationale, or when the prompt was never requested; once it
     * was requested and no rationale is shown, this returns false and no prompt is tried.
     */
    private fun canShowRecordPermissionRequest(activity: Activity): Boolean {
        val rationale = ActivityCompat.shouldShowRequestPermissionRationale(
            activity,
            Manifest.permission.RECORD_AUDIO
        )
        if (rationale) return true
        return !hasRequestedRecordPermissionBefore()
    }

    /**
     * Each byte is sent as an unsigned int from 0 to 255 (e.g. byte -1 becomes 255), so JS
     * receives a plain number array.
     */
    private fun emitRecordChunk(chunk: ByteArray) {
        val payload = Arguments.createArray()
        for (b in chunk) {
            payload.pushInt(b.toInt() and 0xFF)
        }
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(EVENT_NAME, payload)
    }

    /**
     * Returns an empty array when there is no encoder or the native call gives null or nothing;
     * the caller drops empty results rather than emitting them.
     */
    private fun encodeOpusOrFallback(pcm: ByteArray): ByteArray {
        val encoderPtr = nativeEncoderPtr
        if (encoderPtr == 0L) {
            Log.w(TAG, "encoder not ready, skipping frame")
            return ByteArray(0)
        }

        // FRAME_SAMPLES tells the native side how many 16-bit samples the 1920-byte pcm array
        // holds.
        val nativeResult = nativeEncodeFrame(encoderPtr, pcm, FRAME_SAMPLES)
        if (nativeResult != null && nativeResult.isNotEmpty()) {
            encodeFrameCount++
            if (encodeFrameCount <= 10 || encodeFrameCount % 100 == 0) {
                Log.d(TAG, "opus frame #$encodeFrameCount: ${nativeResult.size} bytes (PCM=${pcm.size})")
            }
            return nativeResult
        }

        Log.w(TAG, "native encode returned empty, skipping frame")
        return ByteArray(0)
    }

    private fun hasRecordPermission(): Boolean =
        ContextCompat.checkSelfPermission(reactContext, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    private fun hasRequestedRecordPermissionBefore(): Boolean =
        permissionPrefs().getBoolean(KEY_PERMISSION_REQUESTED, false)

    private fun markRecordPermissionRequested() {
        permissionPrefs().edit().putBoolean(KEY_PERMISSION_REQUESTED, true).apply()
    }

    private fun permissionPrefs(): SharedPreferences =
        reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun releaseAudioRecord() {
        try {
            audioRecord?.release()
        } catch (_: Exception) {
        }
        audioRecord = null
    }

    private fun releaseNativeEncoder() {
        val ptr = nativeEncoderPtr
        if (ptr != 0L) {
            nativeDestroyEncoder(ptr)
            nativeEncoderPtr = 0L
        }
    }

    /**
     * Codes: 2 means granted, 0 means the prompt can still be shown, 1 means it cannot be shown or
     * there is no current activity.
     */
    private fun resolveRecordPermissionStatus(): Int {
        if (hasRecordPermission()) {
            return 2
        }

        val activity = currentActivity ?: return 1
        return if (canShowRecordPermissionRequest(activity)) 0 else 1
    }

    @ReactMethod
    fun initRecord() {
    }

    @ReactMethod
    fun startRecord() {
        // A repeated start while recording is ignored, and a missing permission also returns
        // silently without asking for it.
        if (recording.get()) {
            return
        }
        if (!hasRecordPermission()) {
            return
        }

        val minBuffer = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // getMinBufferSize gives a negative error code for unsupported parameters, so recording is
        // not started.
        if (minBuffer <= 0) {
            return
        }

        // The buffer is the larger of four minimum buffers and four frames (7680 bytes); e.g.
        // minBuffer 1280 gives max(5120, 7680) = 7680.
        audioRecord = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minBuffer * 4, FRAME_BYTES * 4)
        )

        if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
            releaseAudioRecord()
            return
        }

        // The encoder is created only after AudioRecord is ready; if creation fails the recorder
        // is released and recording never starts.
        encodeFrameCount = 0
        nativeEncoderPtr = nativeCreateEncoder(SAMPLE_RATE, CHANNELS, BIT_RATE)
        if (nativeEncoderPtr == 0L) {
            Log.e(TAG, "failed to create native opus encoder, aborting")
            releaseAudioRecord()
            return
        }
        Log.d(TAG, "native opus encoder ready")

        // The flag is set before the thread starts so that the thread's loop does not exit at
        // once.
        recording.set(true)
        // The start time is what stopRecord uses to compute the reported duration.
        recordStartTimeMs = SystemClock.elapsedRealtime()
        audioRecord?.startRecording()
        recordThread = Thread {
            // Reads of up to 2048 bytes are appended to frameBuffer and cut into 1920-byte frames,
            // with leftovers carried over; e.g. a first read of 2048 gives one frame and 128 bytes
            // left, and the next gives 2176, one frame and 256 left.
            val buffer = ByteArray(2048)
            val frameBuffer = mutableListOf<Byte>()
            while (recording.get()) {
                // A null recorder counts as zero bytes read, so the loop simply repeats until the
                // flag is cleared.
                val read = audioRecord?.read(buffer, 0, buffer.size) ?: 0  // 读取 PCM16 原始数据
                if (read > 0) {
                    for (i in 0 until read) {
                        frameBuffer.add(buffer[i])
                    }
                    while (frameBuffer.size >= FRAME_BYTES) {
                        val pcmFrame = ByteArray(FRAME_BYTES)
                        for (i in 0 until FRAME_BYTES) {
                            pcmFrame[i] = frameBuffer.removeAt(0)
                        }
                        val encoded = encodeOpusOrFallback(pcmFrame)
                        if (encoded.isNotEmpty()) {
                            emitRecordChunk(encoded)
                        }
                    }
                }
            }
        }.also { it.start() }
    }

    @ReactMethod
    fun stopRecord(promise: Promise) {
        // Elapsed milliseconds become seconds, e.g. 2500 ms gives 2.5; it is 0.0 when no recording
        // has started since stopInternal last reset the start time.
        val durationSec = if (recordStartTimeMs > 0) {
            (SystemClock.elapsedRealtime() - recordStartTimeMs).coerceAtLeast(0L) / 1000.0
        } else {
            0.0
        }

        stopInternal()

        val result = Arguments.createMap()
        result.putDouble("duration", durationSec)
        promise.resolve(result)
    }

    @ReactMethod
    fun cancelRecord() {
        stopInternal()
    }

    @ReactMethod
    fun releaseResource() {
        stopInternal()
    }

    @ReactMethod
    fun checkRecordPermission(promise: Promise) {
        promise.resolve(hasRecordPermission())
    }

    @ReactMethod
    fun getRecordPermissionStatus(promise: Promise) {
        promise.resolve(resolveRecordPermissionStatus())
    }

    @ReactMethod
    fun requestRecordPermission(promise: Promise) {
        if (hasRecordPermission()) {
            promise.resolve(true)
            return
        }

        val activity = currentActivity
        if (activity !is PermissionAwareActivity) {
            promise.resolve(false)
            return
        }

        if (!canShowRecordPermissionRequest(activity)) {
            promise.resolve(false)
            return
        }

        // Only one prompt may be pending; a second request is rejected rather than overwriting the
        // stored promise.
        if (permissionPromise != null) {
            promise.reject("request_in_progress", "record permission request already in progress")
            return
        }

        // The flag is written before the prompt, so later status checks know the system dialog was
        // requested.
        markRecordPermissionRequested()
        permissionPromise = promise
        // The callback returns false for other request codes; for this one it resolves with
        // whether the first result was granted and clears the pending promise.
        activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_RECORD_AUDIO) { requestCode, _, grantResults ->
            if (requestCode != REQUEST_RECORD_AUDIO) {
                return@requestPermissions false
            }
            val isGranted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            permissionPromise?.resolve(isGranted)
            permissionPromise = null
            true
        }
    }

    override fun getName(): String {
        return "QDRecordModule"
    }

    @ReactMethod
    fun touchFeedback(intensity: Int) {
        // Returns early when no vibrator service is available; otherwise it always vibrates for 40
        // ms at the default amplitude.
        val vibrator = reactContext.getSystemService(Vibrator::class.java) ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(40L, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(40L)
        }
    }

    /**
     * Returns an opaque handle that later native calls take as encoderPtr; the code treats 0 as
     * failure.
     */
    private external fun nativeCreateEncoder(
        sampleRate: Int,
        channels: Int,
        bitRate: Int
    ): Long

    private external fun nativeEncodeFrame(
        encoderPtr: Long,
        pcm16LeBytes: ByteArray,
        frameSize: Int
    ): ByteArray?

    private external fun nativeDestroyEncoder(encoderPtr: Long)

    /**
     * Waits for the reader thread to end, so it no longer uses them, then stops and releases the
     * recorder and encoder; each step tolerates null or zero state, so it can run when nothing is
     * recording.
     */
    private fun stopInternal() {
        recording.set(false)
        try {
            recordThread?.join()
        } catch (_: Exception) {
        }
        recordThread = null

        try {
            audioRecord?.stop()
        } catch (_: Exception) {
        }

        releaseAudioRecord()
        releaseNativeEncoder()

        // Reset so that a later stopRecord without a new start reports 0.0.
        recordStartTimeMs = 0L
    }
}
