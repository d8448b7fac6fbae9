/*
 * Bound zero-argument reference to TaiNavigator.goBack; invoke casts the receiver, so a null or
 * non-TaiNavigator receiver throws.
 */
package ru.gallanor.tai.ui.navigation

import kotlin.jvm.internal.FunctionReferenceImpl

internal class TaiNavGraphNavigationContentGoBack(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    TaiNavigator::class.java,
    "goBack",
    "goBack()V",
    0
), Function0<Any?> {
    override fun invoke() {
        (receiver as TaiNavigator).goBack()
    }
}
