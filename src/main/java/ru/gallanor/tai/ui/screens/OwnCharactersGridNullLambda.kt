/*
 * Shared function that ignores its argument and always returns null.
 */
package ru.gallanor.tai.ui.screens

object OwnCharactersGridNullLambda : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
