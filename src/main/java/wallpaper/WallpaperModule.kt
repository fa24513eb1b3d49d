package wallpaper

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileOutputStream
import kotlin.math.ceil
import kotlin.math.roundToInt

// Wallpaper module: importImage copies the picked image into app-private storage, cropped to the
// given aspect, and measures its luminance in two regions; resolve maps a stored filename to a file URI.
class WallpaperModule : Module() {

    override fun definition() = ModuleDefinition {
        Name("Wallpaper")

        // args: pickedUri, aspect (w/h), targetHeight. Copies, returns { file, textLuma, topLuma }.
        AsyncFunction("importImage") { pickedUri: String, aspect: Double, targetHeight: Double ->
            if (aspect <= 0 || targetHeight <= 0) throw ImageReadException("bad args")
            val bitmap = decodeCroppedBitmap(Uri.parse(pickedUri), aspect, targetHeight)
            val dir = ensureWallpaperDir()
            val file = "wall-${System.currentTimeMillis()}.jpg"
            // The file is written before the old ones are deleted, so a failed encode leaves the
            // previous file in place.
            FileOutputStream(File(dir, file)).use { out ->
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)) throw ImageReadException("encode")
            }
            // Keep only the new file: delete every other file in the directory.
            dir.listFiles()?.forEach { if (it.name != file) it.delete() }
            val (textLuma, topLuma) = measureLuma(bitmap)
            bitmap.recycle()
            mapOf("file" to file, "textLuma" to textLuma, "topLuma" to topLuma)
        }

        // Maps a stored filename to a file URI, or null if it is not a plain name of an existing file.
        Function("resolve") { file: String ->
            if (file.isEmpty() || file.contains('/') || file.contains('\\')) return@Function null
            // A name without separators stays in this directory. ".." is a directory, so the
            // isFile check rejects it.
            val f = File(ensureWallpaperDir(), file)
            if (!f.isFile) return@Function null
            Uri.fromFile(f).toString()
        }
    }

    private val context get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    private fun ensureWallpaperDir(): File = File(context.filesDir, "wallpaper").apply { mkdirs() }

    // Decode with downsampling, apply EXIF rotation, then center-cover crop to the aspect and fit to height.
    private fun decodeCroppedBitmap(uri: Uri, aspect: Double, targetHeight: Double): Bitmap {
        val resolver = context.contentResolver

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        val boundsStream = resolver.openInputStream(uri) ?: throw ImageReadException("open")
        boundsStream.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw ImageReadException("bounds")

        // A fresh stream is needed because the bounds pass consumed the first one. If it cannot be
        // opened, no rotation is applied.
        val rotation = resolver.openInputStream(uri)?.use {
            when (ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                // The mirrored orientations map to their rotation only, and the flip is dropped.
                ExifInterface.ORIENTATION_TRANSPOSE, ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_TRANSVERSE, ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } ?: 0
        val swapped = rotation == 90 || rotation == 270
        // The bounds are pre-rotation, so a 90 or 270 turn swaps width and height.
        val sourceWidth = (if (swapped) bounds.outHeight else bounds.outWidth).toDouble()
        val sourceHeight = (if (swapped) bounds.outWidth else bounds.outHeight).toDouble()

        // Largest power-of-two sample size that still keeps the image at or above the needed scale.
        val minScale = minOf(1.0, maxOf(targetHeight / sourceHeight, targetHeight * aspect / sourceWidth))
        var sampleSize = 1
        // Each halving is kept only while the image stays at or above minScale. Example: 4000x3000
        // source, aspect 0.5, target 1000: minScale = 1000/3000 = 0.333, so sampleSize 2 gives
        // 2000x1500, and 4 would give 1000x750, which is too small.
        while (sourceWidth / (sampleSize * 2) >= sourceWidth * minScale && sourceHeight / (sampleSize * 2) >= sourceHeight * minScale) sampleSize *= 2

        val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        var bitmap = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, decodeOptions) }
            ?: throw ImageReadException("decode")

        if (rotation != 0) {
            val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(rotation.toFloat()) }, true)
            bitmap.recycle()
            bitmap = rotated
        }

        // Center crop (cover): the largest window of the target aspect fully inside the image.
        val width = bitmap.width.toDouble()
        val height = bitmap.height.toDouble()
        // Example: a 1500x2000 image at aspect 0.5 keeps a 1000x2000 window starting at x = 250.
        val (cropX, cropY, cropW, cropH) = if (width / height > aspect) {
            val w = (height * aspect).roundToInt()
            listOf(((width - w) / 2).roundToInt(), 0, w, height.toInt())
        } else {
            val h = (width / aspect).roundToInt()
            listOf(0, ((height - h) / 2).roundToInt(), width.toInt(), h)
        }

        // Scale down to at most the target height, the width following the aspect.
        val outHeight = minOf(cropH.toDouble(), targetHeight)
        // Rounding up can exceed the crop by a pixel, so the width is capped at cropW.
        val outWidth = ceil(outHeight * aspect).toInt().coerceAtMost(cropW)
        val scaleX = outWidth.toFloat() / cropW
        val scaleY = outHeight.toFloat() / cropH

        val output = Bitmap.createBitmap(bitmap, cropX, cropY, cropW, cropH, Matrix().apply { postScale(scaleX, scaleY) }, true)
        // createBitmap can return the source itself when nothing changes, and recycling it then
        // would destroy the output.
        if (output !== bitmap) bitmap.recycle()
        return output
    }

    // Mean luminance of two regions on a 60x130 thumbnail: a text area at the left and the full-width top band.
    private fun measureLuma(bitmap: Bitmap): Pair<Double, Double> {
        val thumbWidth = 60
        val thumbHeight = 130
        val scaled = Bitmap.createScaledBitmap(bitmap, thumbWidth, thumbHeight, true)
        val pixels = IntArray(thumbWidth * thumbHeight)
        scaled.getPixels(pixels, 0, thumbWidth, 0, 0, thumbWidth, thumbHeight)
        // createScaledBitmap may hand back the input when it is already 60x130. That bitmap
        // belongs to the caller.
        if (scaled !== bitmap) scaled.recycle()

        // Example: 43 columns wide, covering rows 9 to 31. The top band covers rows 0 to 44.
        val textRight = (thumbWidth * textWidthRatio).toInt()
        val textTop = (thumbHeight * textTopRatio).toInt()
        val textBottom = (thumbHeight * textBottomRatio).toInt()
        val textLuma = averageLuminance(pixels, thumbWidth, textRight, textTop, textBottom)
        val topLuma = averageLuminance(pixels, thumbWidth, thumbWidth, 0, (thumbHeight * topBandRatio).toInt())
        return textLuma to topLuma
    }

    // sRGB-decoded and Rec. 709-weighted mean relative luminance.
    private fun averageLuminance(pixels: IntArray, width: Int, right: Int, top: Int, bottom: Int): Double {
        var sum = 0.0
        var count = 0
        // At least one row and one column are always read, even when a ratio truncates to zero.
        for (y in top until maxOf(top + 1, bottom)) {
            for (x in 0 until maxOf(1, right)) {
                val color = pixels[y * width + x]
                val r = toLinearChannel((color shr 16) and 0xff)
                val g = toLinearChannel((color shr 8) and 0xff)
                val b = toLinearChannel(color and 0xff)
                sum += 0.2126 * r + 0.7152 * g + 0.0722 * b
                count++
            }
        }
        return if (count == 0) 0.0 else sum / count
    }

    private fun toLinearChannel(channel: Int): Double {
        val c = channel / 255.0
        // Example: channel 128 gives 0.502, which becomes about 0.216 linear.
        return if (c <= 0.03928) c / 12.92 else Math.pow((c + 0.055) / 1.055, 2.4)
    }

    private class ImageReadException(stage: String) : CodedException("wallpaper: cannot read the picked image ($stage)")

    private val textWidthRatio = 0.72
    private val textTopRatio = 0.07
    private val textBottomRatio = 0.25
    private val topBandRatio = 0.35
}
