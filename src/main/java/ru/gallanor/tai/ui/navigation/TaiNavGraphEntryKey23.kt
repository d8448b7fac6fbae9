/*
 * Private function object returning defaultContentKey for whatever key it receives.
 */
package ru.gallanor.tai.ui.navigation

import androidx.navigation3.runtime.defaultContentKey

private object TaiNavGraphEntryKey23 : Function1<Any, Any> {
    override fun invoke(it: Any) = defaultContentKey(it)
}
