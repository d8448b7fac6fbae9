/*
 * Decides whether the app draws its heavier visual effects. The composable reads the user setting,
 * checks whether the device is low on RAM, and watches battery saver through a broadcast receiver
 * that exists only while the composable is in composition. It then combines these with the glass
 * style in a pure check that is easy to test on its own. The composition local lets a caller
 * provide the result to a subtree once.
 */
package ru.gallanor.tai.ui.components

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.PowerManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import ru.gallanor.tai.AppSettings

/**
 * Gives true when no provider is set. Because it is a static local, providing a new value
 * recomposes the whole subtree, not only the readers.
 */
val LocalVisualEffectsEnabled: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

@Composable
fun rememberVisualEffectsEnabled(): Boolean {
    val context = LocalContext.current
    val reduceVisualEffects by AppSettings.reduceVisualEffects
    val powerManager = remember(context) {
        context.getSystemService(Context.POWER_SERVICE) as PowerManager
    }
    val lowRamDevice = remember(context) {
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice
    }
    // Held as state so that receiver updates recompose the caller.
    val powerSaveMode = remember(powerManager) {
        mutableStateOf(powerManager.isPowerSaveMode)
    }
    // Track battery saver changes while the composable is active
    DisposableEffect(context, powerManager) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receivedContext: Context, intent: Intent) {
                powerSaveMode.value = powerManager.isPowerSaveMode
            }
        }
        // Battery saver changes come only through this broadcast, so the value goes stale without
        // the receiver.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED),
            ContextCompat.RECEIVER_EXPORTED
        )
        // Reads the value again after registering, so a change between the first read and
        // registration is still caught.
        powerSaveMode.value = powerManager.isPowerSaveMode
        onDispose {
            context.unregisterReceiver(receiver)
        }
    }
    // Any glass style other than "liquid" turns effects off, whatever the device checks say.
    val liquidGlassEnabled = AppSettings.glassStyle.value == "liquid"
    return liquidGlassEnabled && visualEffectsAllowed(
        sdk = Build.VERSION.SDK_INT,
        lowRam = lowRamDevice,
        powerSave = powerSaveMode.value,
        reduced = reduceVisualEffects
    )
}

fun visualEffectsAllowed(
    sdk: Int,
    lowRam: Boolean,
    powerSave: Boolean,
    reduced: Boolean
): Boolean {
    // All four conditions must hold. For example, API 30 gives false even with every flag off, and
    // API 31 with battery saver on also gives false.
    return sdk >= Build.VERSION_CODES.S && !lowRam && !powerSave && !reduced
}
