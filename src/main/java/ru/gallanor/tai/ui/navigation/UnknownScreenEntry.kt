/*
 * Entry function that always throws IllegalStateException, naming the key it received.
 */
package ru.gallanor.tai.ui.navigation

internal data object UnknownScreenEntry : (Any?) -> Nothing {
	override fun invoke(key: Any?): Nothing = error("Unknown screen $key")
}
