/*
 * Runs one speech-recognition session on its own thread. run opens the WAV file or the microphone,
 * and feed pulls 100 ms chunks through a read callback into an OfflineEngine. Each step is
 * reported through emit as start, volumechange, result, error and end. stop and cancel are called
 * from another thread and only set flags that the read loop checks between chunks. ended makes
 * sure end is emitted at most once, whether the session finishes, fails or is cancelled; start
 * must be called to launch the thread.
 */
package app.lanvevel

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import offline.asr.OfflineEngine
import org.json.JSONObject
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * 一次识别会话：在自己的线程里读 16 位 PCM（给了 WAV 文件就读文件，否则读麦克风），
 * 报音量，喂给离线引擎，报中间与最终结果，最后 end。出错时报 error 和错误码。
 */
class LanveVelRecognizer(
  private val modelDir: File,
  private val manifest: JSONObject,
  private val wavFile: File?,
  private val emit: (String, Map<String, Any?>) -> Unit,
) {
  /**
   * Volatile because stop and cancel set these from the caller's thread while the session thread
   * reads them between chunks.
   */
  @Volatile private var stopped = false
  @Volatile private var cancelled = false
  private val ended = AtomicBoolean()
  private var thread: Thread? = null

  fun start() {
    thread = Thread({ run() }, "twnkle-asr-${manifest.optString("id")}").apply { start() }
  }

  /** Ends the input; the session still flushes its final result and ends. */
  fun stop() {
    stopped = true
  }

  /** Stops without a result; `end` follows only when [emitEnd] and the session has not ended yet. */
  fun cancel(emitEnd: Boolean) {
    cancelled = true
    // Without emitEnd, ended is still set, so a later end from the session thread emits nothing.
    if (emitEnd) end() else ended.set(true)
  }

  /** One `end` a session, whichever path ends it. */
  private fun end() {
    // compareAndSet lets only the first of cancel, a finished feed or a failure emit end.
    if (ended.compareAndSet(false, true)) emit("end", mapOf())
  }

  private fun run() {
    emit("start", mapOf())
    try {
      if (wavFile != null) DataInputStream(FileInputStream(wavFile).buffered()).use { feedWav(it) } else feedMicrophone()
    } catch (e: Exception) {
      // Once cancelled, a failure emits neither error nor end.
      if (!cancelled) {
        // The code comes from RecognizerException (BAD_WAV, MODEL_LOAD); any other exception
        // reports AUDIO.
        emit("error", mapOf("code" to ((e as? RecognizerException)?.code ?: "AUDIO"), "message" to e.message))
        end()
      }
    }
  }

  private fun engine(sampleRate: Int): OfflineEngine = try {
    OfflineEngine(modelDir, sampleRate)
  } catch (e: Exception) {
    throw RecognizerException("MODEL_LOAD", e.message)
  }

  /** A RIFF/WAVE file of 16-bit PCM; only its first channel is heard. */
  private fun feedWav(input: DataInputStream) {
    // The 12-byte RIFF header holds the RIFF tag, the file size and the WAVE tag; the size is not
    // checked.
    val header = ByteArray(12).also { input.readFully(it) }
    if (String(header, 0, 4) != "RIFF" || String(header, 8, 4) != "WAVE") throw RecognizerException("BAD_WAV", "not a WAVE file")
    var channels = 0
    var sampleRate = 0
    while (true) {
      val id = ByteArray(4).also { input.readFully(it) }.let { String(it) }
      // DataInputStream reads big-endian while RIFF sizes are little-endian, hence the byte swap.
      val size = Integer.reverseBytes(input.readInt())
      if (id == "fmt ") {
        val fmt = ByteArray(size).also { input.readFully(it) }
        // The fmt fields are little-endian: format at 0, channels at 2, sample rate from bytes 4
        // to 6, and bits per sample at 14; format 1 is plain PCM.
        val format = (fmt[0].toInt() and 0xff) or (fmt[1].toInt() and 0xff shl 8)
        channels = (fmt[2].toInt() and 0xff) or (fmt[3].toInt() and 0xff shl 8)
        sampleRate = (fmt[4].toInt() and 0xff) or (fmt[5].toInt() and 0xff shl 8) or (fmt[6].toInt() and 0xff shl 16)
        val bits = (fmt[14].toInt() and 0xff) or (fmt[15].toInt() and 0xff shl 8)
        if (format != 1 || bits != 16 || channels < 1) throw RecognizerException("BAD_WAV", "not 16-bit PCM")
      } else if (id == "data") {
        if (sampleRate == 0) throw RecognizerException("BAD_WAV", "no fmt chunk")
        // Counts frames, not bytes: a 64000-byte stereo data chunk gives 16000 frames, each with
        // one kept sample and one skipped.
        var remaining = size / (2 * channels)
        feed(sampleRate) { buffer ->
          var n = 0
          try {
            while (n < buffer.size && remaining > 0) {
              // Samples are swapped from little-endian like the sizes, and only the first channel
              // of each frame is kept.
              buffer[n++] = java.lang.Short.reverseBytes(input.readShort())
              repeat(channels - 1) { input.readShort() }
              remaining--
            }
          } catch (_: EOFException) {
            // A data chunk shorter than its declared size ends the input instead of failing, so
            // what was read still reaches the final result.
            remaining = 0
          }
          n
        }
        // Chunks after data are never read.
        return
      } else {
        // RIFF pads odd-sized chunks with one byte, so a size of 7 skips 8.
        input.skipBytes(size + (size and 1))
      }
    }
  }

  private fun feedMicrophone() {
    val rate = 16000
    // rate / 5 bytes is 3200 bytes, which is 100 ms of 16-bit mono at 16 kHz; it is used when the
    // device minimum is smaller.
    val min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
    val record = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, rate, AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT, maxOf(min, rate / 5))
    try {
      record.startRecording()
      feed(rate) { buffer -> record.read(buffer, 0, buffer.size) }
    } finally {
      // Released even when loading the engine or a read throws.
      record.release()
    }
  }

  /** Reads chunks of 100 ms in real time until the input ends, stop or cancel; then the final result. */
  private fun feed(sampleRate: Int, read: (ShortArray) -> Int) {
    val engine = engine(sampleRate)
    // One chunk is a tenth of a second: 1600 samples at 16 kHz.
    val buffer = ShortArray(sampleRate / 10)
    var partial = ""
    while (!stopped && !cancelled) {
      val n = read(buffer)
      // A zero or negative count, from the end of the file or an AudioRecord error code, ends the
      // input the way stop does.
      if (n <= 0) break
      emit("volumechange", mapOf("value" to level(buffer, n)))
      engine.accept(buffer, n)
      val text = engine.partial()
      // Only a changed partial is emitted, so chunks that leave the text unchanged send nothing.
      if (text != partial) {
        partial = text
        emit("result", mapOf("text" to text, "isFinal" to false))
      }
      // Without this a file would be read far faster than real time; 1600 samples at 16 kHz sleep
      // 100 ms.
      if (wavFile != null) Thread.sleep(n * 1000L / sampleRate)
    }
    // A cancelled session gets no final result and no end here; cancel decides whether end is
    // emitted.
    if (cancelled) return
    emit("result", mapOf("text" to engine.finish(), "isFinal" to true))
    end()
  }

  /** The chunk's loudness in dB below full scale, from -100 (silence) to 0. */
  private fun level(samples: ShortArray, count: Int): Double {
    var sum = 0.0
    for (i in 0 until count) sum += samples[i].toDouble() * samples[i]
    // Normalised to full scale; maxOf guards against a zero count.
    val rms = sqrt(sum / maxOf(1, count)) / Short.MAX_VALUE
    // A tone of amplitude 8000 has an rms of 8000/√2/32767 ≈ 0.173, which gives about -15 dB.
    return if (rms <= 0.0) -100.0 else maxOf(-100.0, 20 * log10(rms))
  }

  private class RecognizerException(val code: String, message: String?) : Exception(message)
}
