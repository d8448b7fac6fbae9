/*
 * Ties a lifecycle observer to a Compose disposable effect: when the effect is disposed, dispose
 * removes the observer from the owner's lifecycle, so the observer is not left registered.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ObserverDisposable(private val lifecycleOwner: LifecycleOwner, private val observer: LifecycleEventObserver) :
    DisposableEffectResult {
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
