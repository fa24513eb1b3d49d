/*
 * Checks several libraries the app uses, under Robolectric: text spans measured through a real
 * StaticLayout or applied to a TextPaint, the supported version range, weak-reference identity,
 * and upload progress over a local HTTP server. Each test builds its own inputs and shares no
 * state with the others.
 */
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
import app.text.spans.LetterSpacingSpan
import app.text.spans.PlaceholderSpan
import app.text.spans.ShadowSpan
import app.version.Version
import app.version.VersionUtils
import com.sun.net.httpserver.HttpServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.ref.WeakReference
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class LibrariesTest {
  /**
   * Lays text out 1000 px wide at a 20 px base size, so "ab cd\nef" always gives two lines split
   * at the newline, and the plain and styled layouts differ only by their spans.
   */
  private fun layout(text: CharSequence) =
    StaticLayout.Builder.obtain(text, 0, text.length, TextPaint().apply { textSize = 20f }, 1000).setAlignment(Layout.Alignment.ALIGN_NORMAL).build()

  @Test
  fun spansShapeTheLaidOutText() {
    val plain = layout("ab cd\nef")
    val text = SpannableString("ab cd\nef")
    text.setSpan(AbsoluteTextSizeSpan(40), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    text.setSpan(PlaceholderSpan(1, 30, 50), 3, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    text.setSpan(CustomLineHeightSpan(60f), 6, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    val styled = layout(text)
    // The placeholder reserves its box: 30 wide, its ascent above the baseline.
    assertEquals(30f, styled.getPrimaryHorizontal(5) - styled.getPrimaryHorizontal(3))
    assertEquals(-50, styled.getLineAscent(0))
    // The 40 px size on "ab" pushes offset 2 further right than in the unstyled layout.
    assertTrue(styled.getPrimaryHorizontal(2) > plain.getPrimaryHorizontal(2))
    assertEquals(60, styled.getLineBottom(1) - styled.getLineTop(1))
  }

  @Test
  fun spansSetThePaint() {
    fun paint() = TextPaint().apply { textSize = 20f; color = Color.BLUE }
    // Half alpha on an opaque colour gives 0.5 × 255 = 127.5, which the assertion expects as 128.
    assertEquals(0x80, paint().also { AlphaSpan(0.5f).updateDrawState(it) }.alpha)
    assertEquals(0.2f, paint().also { LetterSpacingSpan(0.2f).updateMeasureState(it) }.letterSpacing)
    val shadow = paint().also { ShadowSpan(2f, 3f, 4f, Color.BLACK).updateDrawState(it) }
    // The constructor takes dx 2, dy 3 and radius 4, so the radius comes third there but first in
    // this list.
    assertEquals(listOf(4f, 2f, 3f, Color.BLACK), listOf(shadow.shadowLayerRadius, shadow.shadowLayerDx, shadow.shadowLayerDy, shadow.shadowLayerColor))
  }

  @Test
  fun versionsFrom1Point4AreSupported() {
    assertFalse(VersionUtils.isSupported(Version(1, 3)))
    // 1.4 is the lowest accepted version, and 2.0 passes though its minor is below 4, so a higher
    // major is accepted whatever the minor.
    assertTrue(VersionUtils.isSupported(Version(1, 4)))
    assertTrue(VersionUtils.isSupported(Version(2, 0)))
    assertFalse(VersionUtils.isSupported(Version(0, 9)))
  }

  @Test
  fun refersToObjectTellsLiveFromCleared() {
    val live = Any()
    val reference = WeakReference(live)
    assertTrue(WeakReferenceKt.refersToObject(reference, live))
    assertFalse(WeakReferenceKt.refersToObject(reference, Any()))
    reference.clear()
    assertFalse(WeakReferenceKt.refersToObject(reference, live))
    // After clear() the reference counts as pointing at null, so null matches while the once-live
    // object no longer does.
    assertTrue(WeakReferenceKt.refersToObject(reference, null))
  }

  @Test
  fun anUploadReportsItsProgressToTheTotal() {
    // Port 0 lets the system choose a free port, which the request URL reads back through
    // server.address.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    var received = 0
    server.createContext("/") { exchange ->
      received = exchange.requestBody.readBytes().size
      // 204 with length -1 sends no response body.
      exchange.sendResponseHeaders(204, -1)
      exchange.close()
    }
    server.start()
    try {
      val calls = mutableListOf<Pair<Long, Long>>()
      val body = ProgressRequestBody(ByteArray(300_000).toRequestBody("application/json".toMediaType())) { written: Long, total: Long ->
        calls += written to total
      }
      assertEquals("application/json", body.contentType().toString())
      OkHttpClient().newCall(Request.Builder().url("http://127.0.0.1:${server.address.port}/").post(body).build()).execute().close()
      assertEquals(300_000, received)
      // The 300,000-byte body is reported in more than one step, and the last call must reach the
      // full total.
      assertTrue(calls.size > 1)
      assertEquals(300_000L to 300_000L, calls.last())
      // Comparing with a sorted copy checks that the written count never decreases from one call
      // to the next.
      assertEquals(calls.map { it.first }.sorted(), calls.map { it.first })
    } finally {
      server.stop(0)
    }
  }
}
