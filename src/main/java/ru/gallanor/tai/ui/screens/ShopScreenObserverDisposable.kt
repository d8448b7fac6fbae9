/*
 * Ends a lifecycle subscription. When Compose disposes the effect, the observer is removed from
 * the owner's lifecycle so that it stops receiving events.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ShopScreenObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
