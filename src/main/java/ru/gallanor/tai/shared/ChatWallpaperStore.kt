/*
 * Keeps one chat wallpaper per owner and character pair in app-private storage. It holds a sharp
 * JPEG, an optional blurred copy, and blur, dim and motion settings in shared preferences, all
 * keyed by a SHA-256 hex digest of "owner:character". import copies a picked image through
 * temporary files, then downscales it, turns it upright and moves it over the source. It also
 * resets blur to 0, so configure must run again to rebuild the blurred copy. path returns the
 * blurred file only while blur is on and that file exists, and otherwise returns the source.
 */
package ru.gallanor.tai.shared

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.ExifInterface
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChatWallpaperStore(context: Context, owner: Long, character: String) {
    private val context = context.applicationContext
    private val prefs = context.getSharedPreferences("chat_wallpapers", Context.MODE_PRIVATE)
    /**
     * The 32-byte digest becomes a 64-character hex string, so file names and preference keys
     * never contain the raw character text.
     */
    private val key = MessageDigest.getInstance("SHA-256").digest(
        "$owner:$character".toByteArray(Charsets.UTF_8)
    ).joinToString("") { "%02x".format(it) }
    private val directory = File(context.filesDir, "chat-wallpapers").also { it.mkdirs() }
    private val source = File(directory, "$key.jpg")
    private val blurred = File(directory, "$key-blur.jpg")

    /**
     * The first field reports whether a source image exists. Unset settings read as blur 0, dim 30
     * and motion off.
     */
    fun options(): WallpaperOptions = WallpaperOptions(
        source.isFile,
        prefs.getInt("$key.blur", 0),
        prefs.getInt("$key.dim", 30),
        prefs.getBoolean("$key.motion", false)
    )

    fun path(): File = if (options().blur > 0 && blurred.isFile) blurred else source

    fun remove() {
        source.delete()
        blurred.delete()
        prefs.edit().remove("$key.blur").remove("$key.dim").remove("$key.motion").apply()
    }

    suspend fun import(uri: Uri) = withContext(Dispatchers.IO) {
        // Random dot-prefixed names keep overlapping imports from sharing temporary files. The
        // outer finally deletes both files whatever happens.
        val incoming = File(directory, ".incoming-${UUID.randomUUID()}")
        val prepared = File(directory, ".prepared-${UUID.randomUUID()}")
        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(incoming).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        total += count
                        // The size limit is checked per chunk before writing, so an oversized
                        // stream stops early with IllegalArgumentException and the partial copy is
                        // deleted in finally.
                        require(total <= 20_000_000L) { "Выберите фото до 20 МБ." }
                        output.write(buffer, 0, count)
                    }
                }
            } ?: throw IllegalArgumentException("Не удалось открыть фото. Выберите его снова.")
            val decoded = decode(incoming)
            try {
                // Any failure reading EXIF falls back to orientation 1, which leaves the matrix as
                // identity and the image unrotated.
                val orientation = runCatching {
                    ExifInterface(incoming.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)
                }.getOrDefault(1)
                // Apply the EXIF orientation so the stored image is upright
                val matrix = Matrix()
                when (orientation) {
                    2 -> matrix.setScale(-1f, 1f)
                    3 -> matrix.setRotate(180f)
                    4 -> matrix.setScale(1f, -1f)
                    5 -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
                    6 -> matrix.setRotate(90f)
                    7 -> { matrix.setRotate(270f); matrix.postScale(-1f, 1f) }
                    8 -> matrix.setRotate(270f)
                }
                // With an identity matrix the decoded bitmap is reused as is. Otherwise a new,
                // filtered bitmap is built.
                val rotated = if (matrix.isIdentity) decoded else Bitmap.createBitmap(
                    decoded,
                    0,
                    0,
                    decoded.width,
                    decoded.height,
                    matrix,
                    true
                )
                try {
                    FileOutputStream(prepared).use { output ->
                        check(rotated.compress(Bitmap.CompressFormat.JPEG, 88, output))
                    }
                } finally {
                    // Only a separate rotated bitmap is recycled here. In the identity case
                    // rotated is decoded, which the outer finally recycles.
                    if (rotated !== decoded) rotated.recycle()
                }
            } finally {
                decoded.recycle()
            }
            // The source is replaced only after a complete successful encode, so a failure earlier
            // leaves the previous wallpaper in place.
            check(prepared.renameTo(source)) { "Не удалось сохранить обои." }
            // The old blurred copy was made from the previous image, so it is dropped and blur is
            // stored as 0.
            blurred.delete()
            prefs.edit().putInt("$key.blur", 0).apply()
        } finally {
            incoming.delete()
            prepared.delete()
        }
    }

    suspend fun configure(blur: Int, dim: Int, motion: Boolean) = withContext(Dispatchers.IO) {
        val safeBlur = blur.coerceIn(0, 30)
        // A blur is rebuilt only when an image exists, blur is positive, and either the level
        // changed or the blurred file is missing. For example, calling again with the same level
        // and an existing file skips the work.
        if (source.isFile && safeBlur > 0 && (safeBlur != options().blur || !blurred.isFile)) {
            // A 320-pixel edge keeps the blur cheap. For a 4000×3000 source the sample steps 1, 2,
            // 4, 8, 16, and it decodes near 250×187.
            val image = decode(source, 320)
            try {
                val pixels = IntArray(image.width * image.height)
                image.getPixels(pixels, 0, image.width, 0, 0, image.width, image.height)
                val temporary = IntArray(pixels.size)
                // Blur 1–5 gives radius 1 because integer division yields 0 or 1. Blur 30 gives
                // radius 10, a 21-pixel window.
                val radius = (safeBlur / 3).coerceAtLeast(1)
                // Clamping the position repeats the edge pixel for offsets outside the line. In
                // row mode line is y; in column mode line is x.
                fun index(horizontal: Boolean, line: Int, other: Int, size: Int) =
                    if (horizontal) line * image.width + other.coerceIn(0, size - 1)
                    else other.coerceIn(0, size - 1) * image.width + line
                // Two-pass box blur: rows first, then columns, clamping at the edges
                repeat(2) {
                    val horizontal = it == 0
                    val lines = if (horizontal) image.height else image.width
                    val size = if (horizontal) image.width else image.height
                    repeat(lines) { line ->
                        var sumRed = 0
                        var sumGreen = 0
                        var sumBlue = 0
                        for (offset in -radius..radius) {
                            val color = pixels[index(horizontal, line, offset, size)]
                            sumRed += Color.red(color)
                            sumGreen += Color.green(color)
                            sumBlue += Color.blue(color)
                        }
                        val count = radius * 2 + 1
                        // This is a sliding window: after writing the average, the pixel leaving
                        // at position−radius is subtracted and the one entering at
                        // position+radius+1 is added. Each output therefore costs constant work.
                        repeat(size) { position ->
                            temporary[index(horizontal, line, position, size)] =
                                Color.rgb(sumRed / count, sumGreen / count, sumBlue / count)
                            val old =
                                pixels[index(horizontal, line, position - radius, size)]
                            val new =
                                pixels[index(horizontal, line, position + radius + 1, size)]
                            sumRed += Color.red(new) - Color.red(old)
                            sumGreen += Color.green(new) - Color.green(old)
                            sumBlue += Color.blue(new) - Color.blue(old)
                        }
                    }
                    // Copying back makes the column pass read the row-blurred values rather than
                    // the originals.
                    temporary.copyInto(pixels)
                }
                image.setPixels(pixels, 0, image.width, 0, 0, image.width, image.height)
                val output = File(directory, ".blur-${UUID.randomUUID()}")
                try {
                    FileOutputStream(output).use {
                        check(image.compress(Bitmap.CompressFormat.JPEG, 88, it))
                    }
                    check(output.renameTo(blurred))
                } finally {
                    output.delete()
                }
            } finally {
                image.recycle()
            }
        }
        // Settings are saved even when there is no source image. Dim is clamped to 0–85, and
        // motion is stored as true only when a gyroscope exists.
        prefs.edit()
            .putInt("$key.blur", safeBlur)
            .putInt("$key.dim", dim.coerceIn(0, 85))
            .putBoolean("$key.motion", motion && hasGyroscope(context))
            .apply()
    }

    companion object {
        fun hasGyroscope(context: Context): Boolean =
            (context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
                .getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null

        /**
         * Bounds are read first without allocating pixels. Empty or unreadable files and images
         * over 120 million pixels are rejected. The sample then doubles until the longer side
         * divided by it is at most edge; for 5000 px and edge 1600 it stops at 4, since 5000/4 is
         * 1250.
         */
        fun decode(file: File, edge: Int = 1600): Bitmap {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            require(
                bounds.outWidth > 0 && bounds.outHeight > 0 &&
                    bounds.outWidth.toLong() * bounds.outHeight <= 120_000_000L
            ) {
                "Файл повреждён или изображение слишком большое."
            }
            var sample = 1
            while (max(bounds.outWidth, bounds.outHeight) / sample > edge) sample *= 2
            return BitmapFactory.decodeFile(
                file.path,
                BitmapFactory.Options().apply {
                    inSampleSize = sample
                    // RGB_565 uses two bytes per pixel. It is mutable so configure can write the
                    // blurred pixels back with setPixels.
                    inPreferredConfig = Bitmap.Config.RGB_565
                    inMutable = true
                }
            ) ?: throw IllegalArgumentException("Не удалось прочитать изображение.")
        }
    }
}
