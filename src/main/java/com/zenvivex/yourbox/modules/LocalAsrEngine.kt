/*
 * Manages one process-wide sherpa-onnx streaming recognizer built from a bundled transducer model,
 * with optional hotwords. prepare stores the application context and starts a single background
 * bootstrap. That bootstrap loads the recognizer from assets, or from a current copy in the files
 * dir, and then copies the model files into the files dir if they are not already complete there.
 * Callers get or rebuild the recognizer through ensureRecognizer, which compares the requested
 * hotwords digest, score and path count with the loaded ones and rebuilds under a lock only when
 * they differ. getCapabilities reports readiness, copy state and model source from the shared
 * atomic flags without blocking.
 */
package com.zenvivex.yourbox.modules

import android.content.Context
import android.util.Log
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import com.k2fsa.sherpa.onnx.getEndpointConfig
import com.k2fsa.sherpa.onnx.getFeatureConfig
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

object LocalAsrEngine {

  internal const val TAG = "LocalAsrEngine"

  /**
   * The same relative path names both the asset folder and the subdirectory created under
   * filesDir, so the two model locations share one layout.
   */
  internal const val MODEL_DIR = "sherpa/x-asr-480ms-punct"

  /**
   * Every name here must exist for the assets to count as bundled, and each one is size-checked
   * and copied on its own; the version file is kept out of this list.
   */
  internal val MODEL_FILES = arrayOf(
    "encoder.int8.onnx",
    "decoder.onnx",
    "joiner.int8.onnx",
    "tokens.txt",
    "bpe.model",
    "bpe.vocab",
  )

  internal const val SAMPLE_RATE = 16000

  internal const val MODELING_UNIT = "bpe"

  internal const val DEFAULT_HOTWORDS_SCORE = 2.5f

  internal const val DEFAULT_MAX_ACTIVE_PATHS = 4

  /**
   * Written to the files-dir version file after a finished copy and compared with that file's
   * contents by plain string ordering.
   */
  internal const val BUNDLED_VERSION = "2026-06-05"

  private const val VERSION_FILE_NAME = "version.txt"

  enum class ModelSource { FILES_DIR, ASSETS }

  /**
   * A non-blocking status view; modelSource is the lowercase enum name, or empty before any load,
   * and reason is null only when the recognizer is ready.
   */
  data class CapabilitySnapshot(
    val supported: Boolean,
    val modelReady: Boolean,
    val filesDirReady: Boolean,
    val modelCopying: Boolean,
    val modelSource: String,
    val modelVersion: String,
    val hotwordsSupported: Boolean,
    val reason: String? = null,
  )

  /**
   * Null until prepare runs; every public accessor checks it first.
   */
  @Volatile
  private var appContext: Context? = null

  @Volatile
  private var recognizer: OnlineRecognizer? = null

  /**
   * These settings describe the recognizer that the last rebuild attempted, and they are written
   * only inside the lock in ensureRecognizer.
   */
  @Volatile
  private var hotwordsFile: String? = null

  /**
   * A SHA-256 of the hotwords file contents, so editing the file at the same path still forces a
   * rebuild.
   */
  @Volatile
  private var hotwordsDigest: String? = null

  @Volatile
  private var hotwordsScore: Float = DEFAULT_HOTWORDS_SCORE

  @Volatile
  private var maxActivePaths: Int = DEFAULT_MAX_ACTIVE_PATHS

  @Volatile
  private var modelSource: ModelSource? = null

  @Volatile
  private var modelVersion: String = BUNDLED_VERSION

  /**
   * True only between a successful OnlineRecognizer construction and the start of the next
   * rebuild.
   */
  private val recognizerReady = AtomicBoolean(false)

  /**
   * Set while a rebuild holds the lock, so getCapabilities can tell loading apart from copying.
   */
  private val loading = AtomicBoolean(false)

  private val copying = AtomicBoolean(false)

  /**
   * Guards prepare so that bootstrap runs at most once per process, however often prepare is
   * called.
   */
  private val prepareStarted = AtomicBoolean(false)

  /**
   * Serializes rebuilds, so releasing the old recognizer and creating the new one never interleave
   * between threads.
   */
  private val lock = Any()

  fun prepare(context: Context) {
    val appCtx = context.applicationContext
    // The context is refreshed on every call, before the once-only check, so later calls still
    // update it.
    appContext = appCtx
    if (!prepareStarted.compareAndSet(false, true)) return
    thread(name = "LocalAsrEngine-prepare", start = true) {
      bootstrap(appCtx)
    }
  }

  fun isRecognizerReady(): Boolean = recognizerReady.get()

  fun getCapabilities(): CapabilitySnapshot {
    val ctx = appContext
      ?: return CapabilitySnapshot(
        supported = false,
        modelReady = false,
        filesDirReady = false,
        modelCopying = false,
        modelSource = "",
        modelVersion = BUNDLED_VERSION,
        hotwordsSupported = false,
        reason = "engine_not_prepared",
      )
    val assetsReady = areAssetsBundled(ctx)
    if (!assetsReady) {
      return CapabilitySnapshot(
        supported = false,
        modelReady = recognizerReady.get(),
        filesDirReady = areFilesModelPresent(ctx),
        modelCopying = copying.get(),
        modelSource = modelSource?.name?.lowercase(Locale.ROOT).orEmpty(),
        modelVersion = modelVersion,
        hotwordsSupported = false,
        reason = "missing_bundled_assets",
      )
    }
    val filesReady = areFilesModelPresent(ctx)
    val ready = recognizerReady.get()
    // Example: not loading, a copy running and files not yet complete gives false, and the reason
    // becomes model_copying; every other combination reports model_loading.
    val warming = loading.get() || !copying.get() || filesReady
    return CapabilitySnapshot(
      supported = true,
      modelReady = ready,
      filesDirReady = filesReady,
      modelCopying = copying.get(),
      modelSource = modelSource?.name?.lowercase(Locale.ROOT).orEmpty(),
      modelVersion = modelVersion,
      hotwordsSupported = ready,
      reason = if (ready) null else if (warming) "model_loading" else "model_copying",
    )
  }

  /**
   * Builds the recognizer with the stored hotwords settings if it is not loaded yet, and blocks on
   * the lock while another rebuild runs.
   */
  fun getRecognizer(): OnlineRecognizer {
    val ctx = appContext ?: throw IllegalStateException("LocalAsrEngine not prepared")
    ensureRecognizerDefault(ctx)
    return recognizer ?: throw IllegalStateException("Recognizer not initialized")
  }

  /**
   * Rebuilds only when the normalized settings differ from the loaded ones, then returns the
   * shared instance.
   */
  fun getRecognizerWithHotwords(
    hotwordsFile: String?,
    hotwordsScore: Float,
    maxActivePaths: Int,
  ): OnlineRecognizer {
    val ctx = appContext ?: throw IllegalStateException("LocalAsrEngine not prepared")
    ensureRecognizer(ctx, hotwordsFile, hotwordsScore, maxActivePaths)
    return recognizer ?: throw IllegalStateException("Recognizer not initialized")
  }

  /**
   * Leaves the engine in the same state as getRecognizerWithHotwords but returns nothing, so the
   * rebuild cost is paid before the recognizer is next requested.
   */
  fun reconfigure(
    hotwordsFile: String?,
    hotwordsScore: Float,
    maxActivePaths: Int,
  ) {
    val ctx = appContext ?: throw IllegalStateException("LocalAsrEngine not prepared")
    ensureRecognizer(ctx, hotwordsFile, hotwordsScore, maxActivePaths)
  }

  /**
   * With assets missing, it logs and stops without loading or copying; a failed load is only
   * logged, so the copy below still runs.
   */
  private fun bootstrap(context: Context) {
    if (!areAssetsBundled(context)) {
      Log.e(TAG, "Bundled ASR assets missing under $MODEL_DIR")
      return
    }
    try {
      ensureRecognizerDefault(context)
    } catch (e: Exception) {
      Log.e(TAG, "Recognizer bootstrap failed", e)
    }
    // Copy the model into the files dir in the background when it is not complete there yet.
    if (!areFilesModelPresent(context)) {
      copyAssetsAsync(context)
    }
  }

  private fun ensureRecognizerDefault(context: Context) {
    ensureRecognizer(
      context,
      hotwordsFile = hotwordsFile,
      hotwordsScore = hotwordsScore,
      maxActivePaths = maxActivePaths,
    )
  }

  private fun ensureRecognizer(
    context: Context,
    hotwordsFile: String?,
    hotwordsScore: Float,
    maxActivePaths: Int,
  ) {
    // A blank path such as "  " is treated as no hotwords file.
    val normalizedPath = hotwordsFile?.takeIf { it.isNotBlank() }
    // The digest is null for a missing, empty or unreadable file, so all of those compare equal to
    // having no hotwords.
    val normalizedDigest = hotwordsDigest(normalizedPath)
    // Example: a score of 0 or -1 becomes the default 2.5; likewise a path count of 0 becomes 4.
    val normalizedScore = if (hotwordsScore > 0f) hotwordsScore else DEFAULT_HOTWORDS_SCORE
    val normalizedPaths = if (maxActivePaths > 0) maxActivePaths else DEFAULT_MAX_ACTIVE_PATHS
    // Lock-free fast path; scores count as equal within 0.0001 to absorb float rounding.
    val upToDate =
      recognizerReady.get() &&
        recognizer != null &&
        this.hotwordsDigest == normalizedDigest &&
        kotlin.math.abs(this.hotwordsScore - normalizedScore) < 0.0001f &&
        this.maxActivePaths == normalizedPaths
    if (upToDate) return

    synchronized(lock) {
      // Checked again under the lock because another thread may have built a recognizer with these
      // settings while this one waited.
      val canSkip =
        recognizerReady.get() &&
          recognizer != null &&
          this.hotwordsDigest == normalizedDigest &&
          kotlin.math.abs(this.hotwordsScore - normalizedScore) < 0.0001f &&
          this.maxActivePaths == normalizedPaths
      if (canSkip) return
      loading.set(true)
      try {
        // Prefer the files-dir model only when it is complete and not older than the bundled one.
        val useFilesDir = areFilesModelCurrent(context)
        val config =
          buildModelConfig(
            if (useFilesDir) getModelRootPath(context) else MODEL_DIR,
          )
        val activeSource = if (useFilesDir) ModelSource.FILES_DIR else ModelSource.ASSETS
        // A files-dir model without a version file reports the bundled version.
        val activeVersion = if (useFilesDir) readVersionFile(context) ?: BUNDLED_VERSION else BUNDLED_VERSION

        // Settings are stored before construction, so after a throw they describe the failed
        // attempt, and a retry with the same settings still rebuilds because recognizerReady stays
        // false.
        this.modelSource = activeSource
        this.modelVersion = activeVersion
        this.hotwordsFile = normalizedPath
        this.hotwordsDigest = normalizedDigest
        this.hotwordsScore = normalizedScore
        this.maxActivePaths = normalizedPaths

        // The old native recognizer is released first, so a failed build leaves recognizer null
        // rather than a stale instance.
        recognizer?.release()
        recognizer = null
        recognizerReady.set(false)
        val recognizerConfig =
          OnlineRecognizerConfig(
            featConfig = getFeatureConfig(sampleRate = SAMPLE_RATE, featureDim = 80),
            modelConfig = config,
            endpointConfig = getEndpointConfig(),
            enableEndpoint = true,
            decodingMethod = "modified_beam_search",
            maxActivePaths = normalizedPaths,
            hotwordsFile = normalizedPath.orEmpty(),
            hotwordsScore = normalizedScore,
          )
        Log.i(
          TAG,
          "Initializing OnlineRecognizer from ${modelSource?.name} version=$modelVersion modelingUnit=$MODELING_UNIT hotwordsFile=${normalizedPath ?: "(none)"} hotwordsScore=${normalizedScore} maxActivePaths=$normalizedPaths",
        )
        recognizer =
          OnlineRecognizer(
            assetManager = if (activeSource == ModelSource.ASSETS) context.assets else null,
            config = recognizerConfig,
          )
        recognizerReady.set(true)
        Log.i(TAG, "OnlineRecognizer ready")
      } finally {
        // Cleared even when construction throws; the exception then reaches the caller.
        loading.set(false)
      }
    }
  }

  /**
   * Paths are formed by appending file names to the root, which is either the asset-relative dir
   * or the absolute files-dir path.
   */
  private fun buildModelConfig(modelRoot: String): OnlineModelConfig {
    val transducer =
      OnlineTransducerModelConfig(
        encoder = "$modelRoot/encoder.int8.onnx",
        decoder = "$modelRoot/decoder.onnx",
        joiner = "$modelRoot/joiner.int8.onnx",
      )
    val tokensPath = "$modelRoot/tokens.txt"
    val bpeVocabPath = "$modelRoot/bpe.vocab"
    return OnlineModelConfig(
      transducer = transducer,
      tokens = tokensPath,
      numThreads = 2,
      debug = false,
      modelType = "zipformer2",
      modelingUnit = MODELING_UNIT,
      bpeVocab = bpeVocabPath,
    )
  }

  // MARK: - File/asset helpers

  private fun assetExists(context: Context, path: String): Boolean {
    // Existence is tested by opening the stream and closing it at once; any exception counts as
    // absent.
    return try {
      context.assets.open(path).use { true }
    } catch (_: Exception) {
      false
    }
  }

  private fun areAssetsBundled(context: Context): Boolean =
    MODEL_FILES.all { assetExists(context, "$MODEL_DIR/$it") }

  private fun getModelDir(context: Context): File = File(context.filesDir, MODEL_DIR)

  private fun getModelRootPath(context: Context): String = getModelDir(context).absolutePath

  /**
   * The descriptor length is used first; openFd throws for compressed assets, and the stream's
   * available count is then used instead.
   */
  private fun getAssetLength(context: Context, path: String): Long {
    try {
      context.assets.openFd(path).use { afd -> return afd.length }
    } catch (_: Exception) {
      context.assets.open(path).use { stream -> return stream.available().toLong() }
    }
  }

  /**
   * A partially copied file fails the size comparison, so an interrupted copy is never taken for a
   * complete model.
   */
  private fun areFilesModelPresent(context: Context): Boolean {
    val dir = getModelDir(context)
    // Every file must exist, be non-empty and match the size of the bundled asset.
    return MODEL_FILES.all { name ->
      val file = File(dir, name)
      file.exists() && file.length() > 0L &&
        file.length() == getAssetLength(context, "$MODEL_DIR/$name")
    }
  }

  private fun areFilesModelCurrent(context: Context): Boolean {
    if (!areFilesModelPresent(context)) return false
    val fileVersion = readVersionFile(context) ?: return true // no version file: treat as current
    // A present model older than the bundled version returns false, so loading falls back to
    // assets.
    return compareVersions(fileVersion, BUNDLED_VERSION) >= 0
  }

  private fun readVersionFile(context: Context): String? {
    val file = File(getModelDir(context), VERSION_FILE_NAME)
    if (!file.exists()) return null
    // A file holding only whitespace gives null, the same as a missing file.
    return file.readText().trim().takeIf { it.isNotEmpty() }
  }

  private fun writeVersion(context: Context, version: String) {
    val file = File(getModelDir(context), VERSION_FILE_NAME)
    // Creates or overwrites the file; copyAssets has already created the directory.
    file.writeText(version.trim())
  }

  /**
   * Plain lexicographic String ordering; a negative result means a sorts before b.
   */
  private fun compareVersions(a: String, b: String): Int {
    return a.compareTo(b)
  }

  private fun copyAssetsAsync(context: Context) {
    // A cheap early exit; the compareAndSet inside the thread is what limits copying to one at a
    // time, so a thread started in a race exits at once.
    if (copying.get()) return
    thread(name = "LocalAsrEngine-copy", start = true) {
      if (!copying.compareAndSet(false, true)) return@thread
      try {
        // If the copy throws partway, no version is written, and the size checks keep the files
        // dir reported as incomplete.
        copyAssets(context)
        // Write the version only after all files are copied.
        writeVersion(context, BUNDLED_VERSION)
        Log.i(
          TAG,
          "Background copy finished -> ${getModelDir(context).absolutePath}, version=$BUNDLED_VERSION (no reload this session)",
        )
        // The running recognizer is not reloaded here.
      } catch (e: Exception) {
        Log.e(TAG, "Background copy failed", e)
      } finally {
        copying.set(false)
      }
    }
  }

  private fun copyAssets(context: Context) {
    val outDir = getModelDir(context)
    if (!outDir.exists()) outDir.mkdirs()
    for (fileName in MODEL_FILES) {
      val assetPath = "$MODEL_DIR/$fileName"
      val outFile = File(outDir, fileName)
      val assetLen = getAssetLength(context, assetPath)
      // Files whose size already matches the asset are skipped, so rerunning after an interrupted
      // copy only rewrites missing or partial files.
      if (!outFile.exists() || outFile.length() != assetLen) {
        Log.i(TAG, "Copying $assetPath -> ${outFile.absolutePath}")
        context.assets.open(assetPath).use { input ->
          outFile.outputStream().use { output -> input.copyTo(output) }
        }
      }
    }
  }

  // MARK: - Hotwords digest

  private fun hotwordsDigest(path: String?): String? {
    if (path.isNullOrBlank()) return null
    return try {
      val file = File(path)
      if (!file.exists() || file.length() <= 0L) return null
      // The whole file is read into memory to hash it, and this happens on every ensureRecognizer
      // call, even when nothing changed.
      val bytes = file.readBytes()
      val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
      // Each byte is formatted as two lowercase hex digits, giving a 64-character string.
      digest.joinToString("") { "%02x".format(it) }
    } catch (e: Exception) {
      Log.w(TAG, "Failed to read hotwords digest: $path", e)
      null
    }
  }
}
