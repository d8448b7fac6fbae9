/*
 * Generic load state; Loading and Error use Nothing, so they fit any ViewState<T>.
 */
package ru.gallanor.tai.ui.viewmodels

sealed class ViewState<out T> {
    object Loading : ViewState<Nothing>()
    data class Success<T>(val data: T) : ViewState<T>()
    data class Error(val message: String) : ViewState<Nothing>()
}
