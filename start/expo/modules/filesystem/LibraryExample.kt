// The example of the libraries inside the app (README): text spans on a laid-out text and a paint,
// refersToObject, the version rule, and an upload through OkHttp with ProgressRequestBody's
// progress calls, posted to a server on this machine's loopback.
package expo.modules.filesystem

import android.graphics.Color
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import app.screen.ext.WeakReferenceKt
import app.text.spans.AbsoluteTextSizeSpan
import app.text.spans.AlphaSpan
import app.text.spans.CustomLineHeightSpan
import app.text.spans.ForegroundColorSpanImpl
import app.text.spans.LetterSpacingSpan
import app.text.spans.PlaceholderSpan
import app.text.spans.ReactBackgroundColorSpan
import app.text.spans.ShadowSpan
import app.text.spans.StrikethroughSpanImpl
import app.text.spans.UnderlineSpanImpl
import app.version.Version
import app.version.VersionUtils
import com.sun.net.httpserver.HttpServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.ref.WeakReference
import java.net.InetSocketAddress
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class LibraryExample {
  @Test
  fun run() {
    spans()
    val live = Any()
    val reference = WeakReference(live)
    println("refersToObject(live, live) = ${WeakReferenceKt.refersToObject(reference, live)}")
    reference.clear()
    println("refersToObject(cleared, live) = ${WeakReferenceKt.refersToObject(reference, live)}, (cleared, null) = ${WeakReferenceKt.refersToObject(reference, null)}")
    for ((major, minor) in listOf(1 to 3, 1 to 4, 2 to 0)) println("isSupported($major.$minor) = ${VersionUtils.isSupported(Version(major, minor))}")
    upload()
  }

  private fun spans() {
    val text = SpannableString("Buy milk [] today\nCall mom later")
    fun span(what: Any, start: Int, end: Int) = text.setSpan(what, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    span(AbsoluteTextSizeSpan(40), 0, 3)
    span(ForegroundColorSpanImpl(Color.RED), 4, 8)
    span(ReactBackgroundColorSpan(Color.YELLOW), 4, 8)
    span(AlphaSpan(0.5f), 12, 17)
    span(LetterSpacingSpan(0.2f), 12, 17)
    span(PlaceholderSpan(1, 30, 24), 9, 11)
    span(ShadowSpan(2f, 3f, 4f, Color.BLACK), 18, 22)
    span(StrikethroughSpanImpl(), 18, 22)
    span(UnderlineSpanImpl(), 23, 26)
    span(CustomLineHeightSpan(60f), 18, text.length)
    val paint = TextPaint().apply { textSize = 20f }
    val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, 1000).setAlignment(Layout.Alignment.ALIGN_NORMAL).build()
    for (line in 0 until layout.lineCount) {
      println("line $line: '${text.subSequence(layout.getLineStart(line), layout.getLineEnd(line)).trim()}' top ${layout.getLineTop(line)} " +
        "ascent ${layout.getLineAscent(line)} descent ${layout.getLineDescent(line)} width ${layout.getLineWidth(line)}")
    }
    println("placeholder at x ${layout.getPrimaryHorizontal(9)}..${layout.getPrimaryHorizontal(11)}")
    for ((name, what) in listOf("size" to AbsoluteTextSizeSpan(40), "colour" to ForegroundColorSpanImpl(Color.RED),
      "background" to ReactBackgroundColorSpan(Color.YELLOW), "alpha" to AlphaSpan(0.5f), "letter spacing" to LetterSpacingSpan(0.2f),
      "shadow" to ShadowSpan(2f, 3f, 4f, Color.BLACK), "strike" to StrikethroughSpanImpl(), "underline" to UnderlineSpanImpl())) {
      val p = TextPaint().apply { textSize = 20f; color = Color.BLUE }
      (what as android.text.style.CharacterStyle).updateDrawState(p)
      println("$name: textSize ${p.textSize} color #${Integer.toHexString(p.color)} bgColor #${Integer.toHexString(p.bgColor)} " +
        "alpha ${p.alpha} letterSpacing ${p.letterSpacing} shadow ${p.shadowLayerRadius}/${p.shadowLayerDx}/${p.shadowLayerDy} " +
        "strike ${p.isStrikeThruText} underline ${p.isUnderlineText}")
    }
  }

  private fun upload() {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/upload") { exchange ->
      val received = exchange.requestBody.readBytes().size
      val reply = "received $received bytes".toByteArray()
      exchange.sendResponseHeaders(200, reply.size.toLong())
      exchange.responseBody.use { it.write(reply) }
    }
    server.start()
    try {
      val calls = mutableListOf<String>()
      val body = ProgressRequestBody(ByteArray(200_000) { it.toByte() }.toRequestBody("application/octet-stream".toMediaType())) { written: Long, total: Long ->
        calls += "$written/$total"
      }
      val request = Request.Builder().url("http://127.0.0.1:${server.address.port}/upload").post(body).build()
      OkHttpClient().newCall(request).execute().use { println("upload: HTTP ${it.code} ${it.body?.string()}") }
      println("progress calls: ${calls.size}, first ${calls.first()}, last ${calls.last()}")
    } finally {
      server.stop(0)
    }
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      val result = JUnitCore.runClasses(LibraryExample::class.java)
      result.failures.forEach { println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
