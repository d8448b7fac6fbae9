/*
 * Private Function1 that returns defaultContentKey of its single argument.
 */
package ru.gallanor.tai.ui.navigation

import androidx.navigation3.runtime.defaultContentKey

private object TaiNavGraphEntryKey9 : Function1<Any, Any> {
    override fun invoke(it: Any) = defaultContentKey(it)
}
