/*
 * Private function object mapping any key to its defaultContentKey result.
 */
package ru.gallanor.tai.ui.navigation

import androidx.navigation3.runtime.defaultContentKey

private object TaiNavGraphEntryKey7 : Function1<Any, Any> {
    override fun invoke(it: Any) = defaultContentKey(it)
}
