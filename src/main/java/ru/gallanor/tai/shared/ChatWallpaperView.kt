/*
 * Shows a chat wallpaper image under a black dimming layer and, while active, shifts the image
 * slightly as the device tilts. configure() reads options and the file path from
 * ChatWallpaperStore and sets the dim and visibility. It decodes the bitmap off the main thread
 * only when the path, modification time or refresh counter changes. syncMotion() decides whether
 * the rotation sensor listener should run and registers or unregisters it to match; configure,
 * setActive, attach, detach and power-save broadcasts all call it. dispose() stops the sensor,
 * cancels decoding and recycles the bitmap.
 */
package ru.gallanor.tai.shared

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.PowerManager
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatWallpaperView(context: Context) : FrameLayout(context), SensorEventListener {
    private val image = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private val shade = View(context).apply {
        setBackgroundColor(Color.BLACK)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private val sensors = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Main.immediate means code after the IO withContext resumes on the main thread, where the
     * ImageView can be touched.
     */
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var job: Job? = null
    private var revision: String? = null
    private var bitmap: Bitmap? = null
    private var options = WallpaperOptions()
    private var active = false
    private var attached = false
    private var listening = false
    private var motionAllowed = true
    private var baseline: FloatArray? = null
    private val rotation = FloatArray(9)
    private val angles = FloatArray(3)
    private val powerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = syncMotion()
    }

    init {
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(shade, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        isClickable = false
    }

    fun configure(store: ChatWallpaperStore, allowMotion: Boolean = true, refresh: Int = 0) {
        motionAllowed = allowMotion
        options = store.options()
        // With the default dim of 30, the shade alpha becomes 0.3.
        shade.alpha = options.dim / 100f
        visibility = if (options.present) VISIBLE else GONE
        syncMotion()
        val path = store.path()
        // Bumping refresh forces a new decode even when the file and its timestamp are unchanged.
        val key = "${path.path}:${path.lastModified()}:$refresh"
        if (key == revision) return
        revision = key
        job?.cancel()
        val present = options.present
        job = scope.launch {
            var decoded: Bitmap? = null
            try {
                if (present) withContext(Dispatchers.IO) {
                    decoded = runCatching { ChatWallpaperStore.decode(path) }.getOrNull()
                }
            } catch (e: CancellationException) {
                // a bitmap decoded before cancellation would otherwise leak
                decoded?.recycle()
                throw e
            }
            // A newer configure() changed the revision, so this result is stale. With no wallpaper
            // present, decoded is null and the image is cleared.
            if (revision != key) { decoded?.recycle(); return@launch }
            // The new bitmap is shown before the old one is recycled, so the view never draws a
            // recycled bitmap.
            val old = bitmap
            bitmap = decoded
            image.setImageBitmap(decoded)
            old?.recycle()
        }
    }

    fun setActive(value: Boolean) {
        active = value
        syncMotion()
    }

    private fun syncMotion() {
        val powerSave = (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isPowerSaveMode
        // Motion runs only when every one of these conditions holds.
        val want = active && attached && options.present && options.motion && motionAllowed
            && !powerSave
        // Tries the game rotation vector first, then the plain one. If neither exists, it returns
        // without listening.
        if (want && !listening && ChatWallpaperStore.hasGyroscope(context)) {
            val sensor = sensors.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
                ?: sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) ?: return
            // listening is true only if registration succeeded, so onSensorChanged ignores events
            // otherwise.
            listening = sensors.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
            image.scaleX = 1.06f; image.scaleY = 1.06f
        } else if (!want) {
            sensors.unregisterListener(this); listening = false
            // Clearing the baseline makes the next session measure tilt from wherever the device
            // is then held.
            baseline = null
            image.translationX = 0f; image.translationY = 0f
            image.scaleX = 1f; image.scaleY = 1f
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow(); attached = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(
            powerReceiver, IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED),
            Context.RECEIVER_NOT_EXPORTED,
        ) else @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(powerReceiver, IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        syncMotion()
    }

    override fun onDetachedFromWindow() {
        attached = false; syncMotion()
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // which runCatching absorbs.
        runCatching { context.unregisterReceiver(powerReceiver) }
        super.onDetachedFromWindow()
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (!listening) return
        SensorManager.getRotationMatrixFromVector(rotation, event.values)
        SensorManager.getOrientation(rotation, angles)
        // The first event after registration becomes the reference orientation.
        val start = baseline ?: angles.copyOf().also { baseline = it }
        val distance = 12f * resources.displayMetrics.density
        // getOrientation puts roll in angles[2] and pitch in angles[1]. For example, a roll change
        // of 0.2 rad at density 2 gives 0.5 × 24 px = 12 px. Changes beyond 0.4 rad clamp to the
        // full 24 px.
        val x = ((angles[2] - start[2]) / 0.40f).coerceIn(-1f, 1f) * distance
        val y = ((angles[1] - start[1]) / 0.40f).coerceIn(-1f, 1f) * distance
        // Each event moves the image 16% of the way toward the target, which smooths out jitter.
        image.translationX += (x - image.translationX) * 0.16f
        image.translationY += (y - image.translationY) * 0.16f
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    fun dispose() {
        // setActive(false) unregisters the sensor. The image is cleared before the bitmap is
        // recycled.
        setActive(false); job?.cancel(); scope.cancel(); image.setImageDrawable(null)
        bitmap?.recycle(); bitmap = null
    }
}
