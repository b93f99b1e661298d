/*
 * Bridges React Native to on-device streaming speech recognition built on sherpa-onnx.
 * startRecognition runs on a single-thread executor. It asks LocalAsrEngine for a recognizer
 * configured from the hotword options, opens a 16 kHz mono 16-bit microphone AudioRecord and a
 * decoding stream, and starts a record thread. That thread converts samples to floats, decodes
 * them and emits "partial" events. stopRecognition and cancelRecognition run on the same executor:
 * they clear isRecording, stop the microphone, join the thread, optionally flush and decode the
 * final text, and release everything. The executor and record thread share state only through the
 * volatile flags, latestPartialText and the audioRecord field.
 */
package com.zenvivex.yourbox.modules

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineStream
import java.io.File
import java.util.concurrent.Executors

/**
 * Local sherpa-onnx streaming ASR bridge.
 */
class QDLocalAsrModule(
  reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

  companion object {
    private const val TAG = "QDLocalAsrModule"
    private const val EVENT_NAME = "QDLocalAsrEvent"
    private const val SAMPLE_RATE = 16_000
    private const val DEFAULT_LOCALE = "zh-CN"
    private const val DEFAULT_HOTWORDS_SCORE = 2.5f
    private const val DEFAULT_MAX_ACTIVE_PATHS = 4

    @JvmStatic
    fun createOperationThread(runnable: Runnable): Thread = Thread(runnable, "QDLocalAsr-operation")
  }

  /**
   * One worker thread runs start, stop and cancel in submission order, so the isRecording check
   * and the setup or teardown that follows can never interleave across calls.
   */
  private val recordingExecutor = Executors.newSingleThreadExecutor(AsrThreadFactory())

  /**
   * The record thread polls this flag on every loop pass. Clearing it is what ends processSamples.
   */
  @Volatile
  private var isRecording = false
  /**
   * Set only by cancelRecognition and reset at every start. While true, stopRecordingInternal
   * skips the final decode and returns an empty string.
   */
  @Volatile
  private var isCancelled = false

  /**
   * audioRecord, stream and recordThread are written only on the executor thread. The record
   * thread re-reads audioRecord on each pass and exits once it is null.
   */
  private var audioRecord: AudioRecord? = null
  private var stream: OnlineStream? = null
  private var recordThread: Thread? = null
  /**
   * Written by the record thread and read by the executor thread during stop. Stop falls back to
   * this value when the final decode fails or is skipped.
   */
  @Volatile
  private var latestPartialText: String = ""

  init {
    // Engine preparation happens once per module instance, before any bridge method can run.
    LocalAsrEngine.prepare(reactContext)
  }

  override fun getName(): String = TAG

  /**
   * Runs on its own short-lived thread, not the recording executor. It never rejects: a failure
   * resolves with the unsupported map and the exception message as its reason.
   */
  @ReactMethod
  fun checkCapability(localeIdentifier: String?, promise: Promise) {
    val executeCheck = Runnable {
      try {
        promise.resolve(buildCapabilityMap(localeIdentifier))
      } catch (t: Exception) {
        Log.e(TAG, "checkCapability failed", t)
        promise.resolve(buildUnsupportedCapabilityMap(localeIdentifier, t.message))
      }
    }

    Thread(executeCheck, "QDLocalAsr-check").start()
  }

  /**
   * Parses the same options as startRecognition, writes the hotwords file if words are given, and
   * reconfigures the engine. The "ready" flag is read only after reconfigure returns; any
   * exception rejects with local_asr_prepare_failed.
   */
  @ReactMethod
  fun prepareRecognition(options: ReadableMap?, promise: Promise) {
    val prepareTask = Runnable {
      try {
        val hotwordsFile = hotwordsFileFromOptions(options)
        val hotwordsScore = parseHotwordsScore(options)
        val maxActivePaths = parseMaxActivePaths(options)

        LocalAsrEngine.reconfigure(
          hotwordsFile = hotwordsFile,
          hotwordsScore = hotwordsScore,
          maxActivePaths = maxActivePaths
        )

        val result: WritableMap = Arguments.createMap()
        result.putBoolean("ready", LocalAsrEngine.isRecognizerReady())
        promise.resolve(result)
      } catch (t: Exception) {
        Log.e(TAG, "prepareRecognition failed", t)
        promise.reject("local_asr_prepare_failed", t.message, t)
      }
    }

    Thread(prepareTask, "QDLocalAsr-prepare").start()
  }

  /**
   * Shows no permission prompt. It only reports the current RECORD_AUDIO state (2 when granted, 1
   * otherwise) and always reports speech permission as granted.
   */
  @ReactMethod
  fun requestPermissions(promise: Promise) {
    val status = resolveMicPermissionStatus()
    val result: WritableMap = Arguments.createMap()
    result.putBoolean("micGranted", status == 2)
    result.putInt("micPermission", status)
    result.putInt("speechPermission", 2)
    result.putBoolean("speechGranted", true)
    promise.resolve(result)
  }

  @ReactMethod
  fun startRecognition(localeIdentifier: String?, options: ReadableMap?, promise: Promise) {
    // The permission check runs on the caller's thread before anything is queued. A denial emits
    // an error event and also rejects the promise.
    if (!hasRecordPermission()) {
      emitEvent("error", "", false, "Microphone permission not granted")
      promise.reject("mic_permission_denied", "Microphone permission not granted")
      return
    }

    recordingExecutor.execute {
      // A second start while a session is live resolves with alreadyRecording instead of failing.
      // The running session is left untouched.
      if (isRecording) {
        val result: WritableMap = Arguments.createMap()
        result.putBoolean("started", true)
        result.putBoolean("alreadyRecording", true)
        promise.resolve(result)
        return@execute
      }

      try {
        startRecordingInternal(options)

        val result: WritableMap = Arguments.createMap()
        result.putBoolean("started", true)
        promise.resolve(result)
      } catch (t: Exception) {
        Log.e(TAG, "startRecognition failed", t)
        emitEvent("error", "", false, t.message ?: "Failed to start local ASR")
        // Cleanup runs after a failed start so a half-built AudioRecord or stream is not left
        // holding the microphone.
        cleanupRecordingResources()
        promise.reject("start_failed", t.message, t)
      }
    }
  }

  @ReactMethod
  fun stopRecognition(promise: Promise) {
    // Never rejects. If stopping throws, the promise still resolves with the last partial text,
    // normalized.
    recordingExecutor.execute {
      try {
        val finalText = stopRecordingInternal(resolveFinal = true)
        val result: WritableMap = Arguments.createMap()
        result.putString("text", finalText)
        promise.resolve(result)
      } catch (t: Exception) {
        Log.e(TAG, "stopRecognition failed", t)
        val result: WritableMap = Arguments.createMap()
        result.putString("text", normalizeAsrText(latestPartialText))
        promise.resolve(result)
      }
    }
  }

  @ReactMethod
  fun cancelRecognition() {
    // Has no promise. isCancelled is set before stopping so the final decode and "final" event are
    // skipped.
    recordingExecutor.execute {
      isCancelled = true
      stopRecordingInternal(resolveFinal = false)
    }
  }

  @ReactMethod
  fun addListener(eventName: String) {
    // Required by RN event emitter contract.
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // Required by RN event emitter contract.
  }

  private fun startRecordingInternal(options: ReadableMap?) {
    // Any resources left by an earlier session are released first, so every start begins from
    // empty fields.
    cleanupRecordingResources()

    isCancelled = false
    latestPartialText = ""

    val hotwordsFile = hotwordsFileFromOptions(options)
    val hotwordsScore = parseHotwordsScore(options)
    val maxActivePaths = parseMaxActivePaths(options)
    // Each session gets a recognizer built from this call's hotwords, score and path count. With
    // no hotwords the file argument is null.
    val sessionRecognizer = LocalAsrEngine.getRecognizerWithHotwords(
      hotwordsFile = hotwordsFile,
      hotwordsScore = hotwordsScore,
      maxActivePaths = maxActivePaths
    )

    val minBufferSize = AudioRecord.getMinBufferSize(
      SAMPLE_RATE,
      AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT
    )
    // getMinBufferSize reports errors as zero or negative values, so these are rejected before
    // constructing AudioRecord.
    if (minBufferSize <= 0) {
      throw IllegalStateException("Invalid AudioRecord buffer size: $minBufferSize")
    }

    // Twice the minimum gives the capture buffer headroom while the record thread is busy
    // decoding.
    val bufferSize = minBufferSize * 2
    val record = AudioRecord(
      MediaRecorder.AudioSource.MIC,
      SAMPLE_RATE,
      AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT,
      bufferSize
    )
    if (record.state != AudioRecord.STATE_INITIALIZED) {
      record.release()
      throw IllegalStateException("AudioRecord failed to initialize")
    }

    // The stream is created before any field is assigned, so a throw here leaves the module state
    // unchanged; the recorder made above is released first.
    val newStream = try {
      sessionRecognizer.createStream()
    } catch (e: Exception) {
      record.release()
      throw e
    }

    audioRecord = record
    stream = newStream
    // isRecording must be true before the thread starts, or processSamples would see false and
    // exit at once.
    isRecording = true
    record.startRecording()

    recordThread = Thread(
      {
        processSamples(sessionRecognizer, newStream)
      },
      "QDLocalAsr-record"
    ).also { it.start() }

    if (hotwordsFile.isNullOrBlank()) {
      Log.i(TAG, "Recording started without hotwords")
    } else {
      Log.i(
        TAG,
        "Recording started with hotwords file=" + hotwordsFile +
          " score=" + hotwordsScore +
          " paths=" + maxActivePaths
      )
    }
  }

  /**
   * Order matters. Clearing the flag and stopping AudioRecord lets the record thread leave its
   * loop. The join, bounded at 1500 ms, keeps the thread from decoding while the final flush below
   * uses the same stream. Only then are the stream and recorder released.
   */
  private fun stopRecordingInternal(resolveFinal: Boolean): String {
    isRecording = false

    try {
      audioRecord?.stop()
    } catch (t: Exception) {
      Log.w(TAG, "AudioRecord stop failed", t)
    }

    try {
      recordThread?.join(1500)
    } catch (t: Exception) {
      Log.w(TAG, "Record thread join failed", t)
    }

    var finalText = latestPartialText

    if (!isCancelled && resolveFinal) {
      // The final flush uses the engine's shared recognizer, and only when the engine reports it
      // ready. Any failure to obtain it skips the flush and keeps latestPartialText.
      val recognizer = if (LocalAsrEngine.isRecognizerReady()) {
        try {
          LocalAsrEngine.getRecognizer()
        } catch (e: Exception) {
          null
        }
      } else {
        null
      }
      val finalStream = stream
      if (recognizer != null && finalStream != null) {
        try {
          // Silence padding flushes the last frames through the decoder.
          val tailPadding = FloatArray(SAMPLE_RATE * 8 / 10)
          // SAMPLE_RATE * 8 / 10 is 12,800 zero samples, 0.8 s of silence fed at the same sample
          // rate.
          finalStream.acceptWaveform(tailPadding, SAMPLE_RATE)
          while (recognizer.isReady(finalStream)) {
            recognizer.decode(finalStream)
          }
          finalText = normalizeAsrText(recognizer.getResult(finalStream).text)
        } catch (t: Exception) {
          Log.w(TAG, "Final decode failed", t)
        }
      }

      // An empty final result emits no "final" event, although the promise still resolves with
      // that empty text.
      if (finalText.isNotEmpty()) {
        emitEvent("final", finalText, true, null)
      }
    }

    cleanupRecordingResources()
    latestPartialText = ""
    // A cancelled session always returns an empty string, whatever was decoded.
    return if (isCancelled) {
      ""
    } else {
      finalText
    }
  }

  /**
   * The buffer holds 1,600 shorts, 100 ms at 16 kHz. A read of zero or less, which includes
   * AudioRecord error codes, is skipped. The loop continues until isRecording is false or
   * audioRecord has been nulled.
   */
  private fun processSamples(recognizer: OnlineRecognizer, activeStream: OnlineStream) {
    val buffer = ShortArray((SAMPLE_RATE * 0.1).toInt())

    while (isRecording) {
      val record = audioRecord ?: break
      val read = record.read(buffer, 0, buffer.size)
      if (read <= 0) continue

      val floatSamples = FloatArray(read)
      for (index in 0 until read) {
        // Dividing by 32768 maps the 16-bit range -32768..32767 onto [-1.0, 1.0), the float scale
        // passed to acceptWaveform.
        floatSamples[index] = buffer[index].toFloat() / 32768.0f
      }

      activeStream.acceptWaveform(floatSamples, SAMPLE_RATE)

      while (recognizer.isReady(activeStream)) {
        recognizer.decode(activeStream)
      }

      val currentText = normalizeAsrText(recognizer.getResult(activeStream).text)
      // Only non-empty text that differs from the last emitted partial triggers an event, so
      // repeated decoder output is not re-sent.
      if (currentText.isNotEmpty() && currentText != latestPartialText) {
        latestPartialText = currentText
        emitEvent("partial", currentText, false, null)
      }
    }
  }

  /**
   * Events are dropped silently when no JS instance is active. Text is normalized here as well,
   * and the error key is included only when non-blank.
   */
  private fun emitEvent(type: String, text: String, isFinal: Boolean, error: String?) {
    if (!reactApplicationContext.hasActiveCatalystInstance()) {
      return
    }

    val payload: WritableMap = Arguments.createMap()
    payload.putString("type", type)
    payload.putString("text", normalizeAsrText(text))
    payload.putBoolean("isFinal", isFinal)
    if (!error.isNullOrBlank()) {
      payload.putString("error", error)
    }

    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(EVENT_NAME, payload)
  }

  /**
   * onDeviceSupported always mirrors supported. A null or blank locale falls back to zh-CN, and
   * reason is added only when non-blank.
   */
  private fun buildCapabilityMap(localeIdentifier: String?): WritableMap {
    val capabilities = LocalAsrEngine.getCapabilities()
    val map: WritableMap = Arguments.createMap()
    map.putBoolean("supported", capabilities.supported)
    map.putBoolean("onDeviceSupported", capabilities.supported)
    map.putBoolean("modelReady", capabilities.modelReady)
    map.putBoolean("filesDirReady", capabilities.filesDirReady)
    map.putBoolean("modelCopying", capabilities.modelCopying)
    map.putString("modelSource", capabilities.modelSource)
    map.putString("modelVersion", capabilities.modelVersion)
    map.putBoolean("hotwordsSupported", capabilities.hotwordsSupported)
    map.putString("locale", localeIdentifier?.takeIf { it.isNotBlank() } ?: DEFAULT_LOCALE)
    map.putInt("micPermission", resolveMicPermissionStatus())
    map.putInt("speechPermission", 2)

    capabilities.reason?.takeIf { it.isNotBlank() }?.let {
      map.putString("reason", it)
    }

    return map
  }

  /**
   * Same keys as buildCapabilityMap, with everything off, so JS sees one shape on both the success
   * and failure paths.
   */
  private fun buildUnsupportedCapabilityMap(localeIdentifier: String?, reason: String?): WritableMap {
    val map: WritableMap = Arguments.createMap()
    map.putBoolean("supported", false)
    map.putBoolean("onDeviceSupported", false)
    map.putBoolean("modelReady", false)
    map.putBoolean("filesDirReady", false)
    map.putBoolean("modelCopying", false)
    map.putString("modelSource", "")
    map.putString("modelVersion", "")
    map.putBoolean("hotwordsSupported", false)
    map.putString("locale", localeIdentifier?.takeIf { it.isNotBlank() } ?: DEFAULT_LOCALE)
    map.putInt("micPermission", resolveMicPermissionStatus())
    map.putInt("speechPermission", 2)
    if (!reason.isNullOrBlank()) {
      map.putString("reason", reason)
    }
    return map
  }

  /**
   * Each release has its own try so a failing stream release still frees the microphone. Nulling
   * the fields makes repeated calls harmless. The record thread is not joined here.
   */
  private fun cleanupRecordingResources() {
    isRecording = false

    try {
      stream?.release()
    } catch (t: Exception) {
      Log.w(TAG, "Stream release failed", t)
    }
    stream = null

    try {
      audioRecord?.release()
    } catch (t: Exception) {
      Log.w(TAG, "AudioRecord release failed", t)
    }
    audioRecord = null
    recordThread = null
  }

  private fun resolveMicPermissionStatus(): Int {
    return if (
      ContextCompat.checkSelfPermission(reactApplicationContext, Manifest.permission.RECORD_AUDIO) ==
      PackageManager.PERMISSION_GRANTED
    ) {
      2
    } else {
      1
    }
  }

  private fun hasRecordPermission(): Boolean {
    return ContextCompat.checkSelfPermission(reactApplicationContext, Manifest.permission.RECORD_AUDIO) ==
      PackageManager.PERMISSION_GRANTED
  }

  /**
   * Returns null when no usable words exist. Otherwise it overwrites one fixed cache file on every
   * call, one hotword per line with CJK characters spaced apart, e.g. 你好 becomes "你 好".
   */
  private fun hotwordsFileFromOptions(options: ReadableMap?): String? {
    val words = hotwordListFromOptions(options)
    if (words.isEmpty()) return null

    val tokenizedWords = words.map(::spaceCjkChars)
    val hotwordsFile = File(reactApplicationContext.cacheDir, "qd_local_asr_hotwords.txt")
    hotwordsFile.writeText(tokenizedWords.joinToString("\n"), Charsets.UTF_8)
    Log.i(
      TAG,
      "hotwords file ready count=" + words.size +
        " preview=" + (words.firstOrNull() ?: "") +
        " tokenized=" + (tokenizedWords.firstOrNull() ?: "") +
        " path=" + hotwordsFile.absolutePath
    )
    return hotwordsFile.absolutePath
  }

  /**
   * A missing, null or absent array gives an empty list. Entries are trimmed, and null or blank
   * ones are dropped.
   */
  private fun hotwordListFromOptions(options: ReadableMap?): List<String> {
    if (options == null || !options.hasKey("hotwords") || options.isNull("hotwords")) {
      return emptyList()
    }

    val array: ReadableArray = options.getArray("hotwords") ?: return emptyList()
    val words = mutableListOf<String>()
    for (index in 0 until array.size()) {
      val value = array.getString(index)?.trim().orEmpty()
      if (value.isNotEmpty()) {
        words.add(value)
      }
    }
    return words
  }

  /**
   * Values in (0, 20] are kept. Anything else, e.g. 0 or 25, falls back to 2.5.
   */
  private fun parseHotwordsScore(options: ReadableMap?): Float {
    if (options == null || !options.hasKey("hotwordsScore") || options.isNull("hotwordsScore")) {
      return DEFAULT_HOTWORDS_SCORE
    }

    val value = options.getDouble("hotwordsScore").toFloat()
    return if (value > 0f && value <= 20f) value else DEFAULT_HOTWORDS_SCORE
  }

  /**
   * Values 1 to 32 are kept. Anything else, e.g. 0 or 64, falls back to 4.
   */
  private fun parseMaxActivePaths(options: ReadableMap?): Int {
    if (options == null || !options.hasKey("maxActivePaths") || options.isNull("maxActivePaths")) {
      return DEFAULT_MAX_ACTIVE_PATHS
    }

    val value = options.getInt("maxActivePaths")
    return if (value in 1..32) value else DEFAULT_MAX_ACTIVE_PATHS
  }

  /**
   * Turns ▁ into spaces, trims, drops single spaces between CJK characters, removes spaces beside
   * the listed punctuation and collapses whitespace. Trace: "你 好 , world" becomes "你好 , world",
   * then "你好, world", then "你好,world".
   */
  private fun normalizeAsrText(raw: String): String {
    if (raw.isEmpty()) return ""

    val sanitized = raw.replace('▁', ' ').trim().codePoints().toArray()
    if (sanitized.isEmpty()) return ""

    val builder = StringBuilder()
    for (index in sanitized.indices) {
      val codePoint = sanitized[index]
      // Only U+0020 is considered. Tabs and other whitespace are collapsed later by the \s+
      // replacement.
      val isSingleSpace = codePoint == 0x20
      // Drop a space that sits between two CJK characters.
      val shouldCompactSpace =
        isSingleSpace &&
          index > 0 &&
          index + 1 < sanitized.size &&
          isCjkCodePoint(sanitized[index - 1]) &&
          isCjkCodePoint(sanitized[index + 1])
      if (!shouldCompactSpace) {
        builder.appendCodePoint(codePoint)
      }
    }

    val compacted = builder.toString()
    return compacted
      .replace(Regex(" (?=[，。！？：；、,.!?;:])"), "")
      .replace(Regex("(?<=[，。！？：；、,.!?;:]) "), "")
      .replace(Regex("\\s+"), " ")
      .trim()
  }

  /**
   * Roughly the inverse of normalizeAsrText's spacing: a space goes between each pair of adjacent
   * CJK code points and nowhere else. Trace: "ab你好" becomes "ab你 好", and strings of one code point
   * or fewer return unchanged.
   */
  private fun spaceCjkChars(text: String): String {
    val codePoints = text.codePoints().toArray()
    if (codePoints.size <= 1) return text

    val builder = StringBuilder()
    for (index in codePoints.indices) {
      if (index > 0 && isCjkCodePoint(codePoints[index]) && isCjkCodePoint(codePoints[index - 1])) {
        builder.append(' ')
      }
      builder.appendCodePoint(codePoints[index])
    }
    return builder.toString()
  }

  /**
   * Covers the CJK Unified Ideograph blocks and extensions A and B, the compatibility ideographs,
   * Japanese kana and Hangul syllables. Latin letters and digits never match.
   */
  private fun isCjkCodePoint(codePoint: Int): Boolean {
    return (codePoint in 0x4E00..0x9FFF) ||
      (codePoint in 0x3400..0x4DBF) ||
      (codePoint in 0x20000..0x2A6DF) ||
      (codePoint in 0xF900..0xFAFF) ||
      (codePoint in 0x2F800..0x2FA1F) ||
      (codePoint in 0x3040..0x30FF) ||
      (codePoint in 0x31F0..0x31FF) ||
      (codePoint in 0xAC00..0xD7AF)
  }

}
