/*
 * Imports solid-colour JPEGs through the wallpaper module and checks the stored crop, its file
 * name, the two luminance values it reports, and how stored names resolve back to file URIs.
 */
package wallpaper

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.example.reminders.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class WallpaperModuleTest : AppTest() {
  /**
   * Writes a 300x200 image of one colour into the cache, so any region measured has that colour's
   * luminance.
   */
  private fun jpeg(name: String, color: Int): String {
    val file = File(app.cacheDir, name)
    val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return Uri.fromFile(file).toString()
  }

  @Test
  fun importImageKeepsOneCroppedFileAndMeasuresItsLuminance() {
    val light = call("Wallpaper", "importImage", jpeg("light.jpg", Color.rgb(240, 240, 230)), 0.5, 400) as Map<*, *>
    val dark = call("Wallpaper", "importImage", jpeg("dark.jpg", Color.rgb(20, 30, 40)), 0.5, 400) as Map<*, *>
    val dir = File(app.filesDir, "wallpaper")
    // Two imports leave one file, the later one, so each import removes the stored image before
    // it.
    assertEquals(listOf(dark["file"]), dir.list()!!.toList())
    assertTrue((dark["file"] as String).matches(Regex("wall-\\d+\\.jpg")))
    assertTrue((light["textLuma"] as Double) > 0.8 && (dark["textLuma"] as Double) < 0.05)
    assertTrue((light["topLuma"] as Double) > (dark["topLuma"] as Double))
    // 300x200 at aspect 0.5 keeps a 100x200 window, scaled to at most 400 high: it stays 100x200.
    val size = android.graphics.BitmapFactory.decodeFile(File(dir, dark["file"] as String).path)
    assertEquals(100 to 200, size.width to size.height)
    // An aspect of 0 rejects with ERR_IMAGE_READ even though the image itself is readable.
    assertEquals("ERR_IMAGE_READ", errorCode("Wallpaper", "importImage", jpeg("x.jpg", Color.RED), 0, 400))
  }

  @Test
  fun resolveGivesTheFileUriOfAStoredNameOnly() {
    val file = (call("Wallpaper", "importImage", jpeg("a.jpg", Color.GRAY), 0.5, 100) as Map<*, *>)["file"] as String
    assertEquals(Uri.fromFile(File(app.filesDir, "wallpaper/$file")).toString(), call("Wallpaper", "resolve", file))
    // Names that step out of the wallpaper directory resolve to null rather than to a URI.
    assertNull(call("Wallpaper", "resolve", "../x"))
    assertNull(call("Wallpaper", "resolve", ".."))
  }
}
