/*
 * Stand-in for sherpa-onnx's streaming recognizer, whose engine is native (libsherpa-onnx-jni) and
 * outgrows every caller here. It keeps the library's Kotlin names and parameter names. The
 * recognizer opens its model files (from the asset manager, or from paths when none is given) and
 * fails as the library does when one is missing, reads the vocabulary from the tokens file, and
 * decodes a stream in 100 ms chunks. It recognizes no speech: a voiced chunk (RMS of at least
 * 0.01) becomes the vocabulary token whose position is its zero-crossing count, a silent one
 * becomes nothing.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File
import java.io.InputStream
import kotlin.math.sqrt

data class FeatureConfig(var sampleRate: Int = 16000, var featureDim: Int = 80)

class EndpointConfig

fun getFeatureConfig(sampleRate: Int, featureDim: Int): FeatureConfig =
  FeatureConfig(sampleRate = sampleRate, featureDim = featureDim)

fun getEndpointConfig(): EndpointConfig = EndpointConfig()

data class OnlineTransducerModelConfig(
  var encoder: String = "",
  var decoder: String = "",
  var joiner: String = "",
)

data class OnlineModelConfig(
  var transducer: OnlineTransducerModelConfig = OnlineTransducerModelConfig(),
  var tokens: String = "",
  var numThreads: Int = 1,
  var debug: Boolean = false,
  var modelType: String = "",
  var modelingUnit: String = "",
  var bpeVocab: String = "",
)

data class OnlineRecognizerConfig(
  var featConfig: FeatureConfig = FeatureConfig(),
  var modelConfig: OnlineModelConfig,
  var endpointConfig: EndpointConfig = EndpointConfig(),
  var enableEndpoint: Boolean = true,
  var decodingMethod: String = "greedy_search",
  var maxActivePaths: Int = 4,
  var hotwordsFile: String = "",
  var hotwordsScore: Float = 1.5f,
)

data class OnlineRecognizerResult(val text: String)

class OnlineStream {
  internal val samples = ArrayList<Float>()
  internal var consumed = 0
  internal val text = StringBuilder()

  fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
    synchronized(this) { samples.forEach { this.samples.add(it) } }
  }

  fun release() {
    synchronized(this) { samples.clear() }
  }
}

class OnlineRecognizer(assetManager: AssetManager? = null, val config: OnlineRecognizerConfig) {
  private val vocabulary: List<String>
  private val chunk = config.featConfig.sampleRate / 10

  init {
    val model = config.modelConfig
    fun open(path: String): InputStream = assetManager?.open(path) ?: File(path).inputStream()
    for (path in listOf(model.transducer.encoder, model.transducer.decoder, model.transducer.joiner)) {
      open(path).close()
    }
    vocabulary = open(model.tokens).bufferedReader().useLines { lines ->
      lines.map { it.substringBeforeLast(' ') }.filter { it.isNotBlank() && !it.startsWith("<") }.toList()
    }
    require(vocabulary.isNotEmpty()) { "no tokens in ${model.tokens}" }
  }

  fun createStream(): OnlineStream = OnlineStream()

  fun isReady(stream: OnlineStream): Boolean = synchronized(stream) { stream.samples.size - stream.consumed >= chunk }

  fun decode(stream: OnlineStream) {
    synchronized(stream) {
      val window = stream.samples.subList(stream.consumed, stream.consumed + chunk)
      stream.consumed += chunk
      val rms = sqrt(window.sumOf { (it * it).toDouble() } / chunk)
      if (rms < 0.01) return
      val crossings = window.zipWithNext().count { (a, b) -> (a < 0f) != (b < 0f) }
      stream.text.append(vocabulary[crossings % vocabulary.size])
    }
  }

  fun getResult(stream: OnlineStream): OnlineRecognizerResult = synchronized(stream) { OnlineRecognizerResult(stream.text.toString()) }

  fun release() {}
}
