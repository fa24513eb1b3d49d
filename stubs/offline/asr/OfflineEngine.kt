// Stand-in for the offline speech engine that LanveVelRecognizer drives (outside code that no
// registry serves). It loads a model directory, which must hold a non-empty tokens.txt, and
// answers from the audio it is fed: one token of the model for each voiced stretch, chosen by
// the stretch's pitch (zero crossings per sample).
package offline.asr

import java.io.File
import java.io.IOException
import kotlin.math.abs

class OfflineEngine(modelDir: File, private val sampleRate: Int) {
  private val tokens: List<String> = File(modelDir, "tokens.txt").takeIf { it.isFile }
    ?.readLines()?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
    .ifEmpty { throw IOException("no model tokens in $modelDir") }

  private val words = mutableListOf<String>()
  private var voicedSamples = 0L
  private var crossings = 0L
  private var silentSamples = 0L
  private var last: Short = 0

  /** Feeds 16-bit PCM samples. */
  fun accept(samples: ShortArray, count: Int) {
    for (i in 0 until count) {
      val s = samples[i]
      if (abs(s.toInt()) >= VOICE_LEVEL) {
        voicedSamples++
        silentSamples = 0
        if ((s < 0) != (last < 0)) crossings++
      } else if (voicedSamples > 0 && ++silentSamples >= sampleRate / 5) {
        endStretch()
      }
      last = s
    }
  }

  /** The text heard so far. */
  fun partial(): String = words.joinToString(" ")

  /** Ends the input: the text of everything fed, after which the engine starts afresh. */
  fun finish(): String {
    endStretch()
    return partial().also { words.clear() }
  }

  private fun endStretch() {
    // Stretches shorter than 50 ms are noise.
    if (voicedSamples >= sampleRate / 20) words += tokens[((crossings * 1000 / voicedSamples) % tokens.size).toInt()]
    voicedSamples = 0
    crossings = 0
    silentSamples = 0
  }

  companion object {
    const val VOICE_LEVEL = 1000
  }
}
