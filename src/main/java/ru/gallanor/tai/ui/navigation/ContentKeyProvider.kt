/*
 * Function object that passes any key to Navigation 3's defaultContentKey.
 */
package ru.gallanor.tai.ui.navigation

import androidx.navigation3.runtime.defaultContentKey

private data object ContentKeyProvider : (Any) -> Any {
	override fun invoke(key: Any): Any = defaultContentKey(key)
}
