/*
 * Prepares a picked image as an avatar: it keeps read access to the uri, reads the image through
 * readBannerBase64 and passes the resulting string to onUpdateAvatar, or sets avatarError if any
 * step throws.
 */
package ru.gallanor.tai.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableState

internal suspend fun uploadAvatar(context: Context, uri: Uri, onUpdateAvatar: (String) -> Unit, avatarError: MutableState<String>) {
    runCatching {
        // This throws if the uri carries no persistable grant, and the failure branch then shows
        // the error message.
        context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val stableUri = Uri.parse(uri.toString())
        readBannerBase64(context, stableUri)
    }.onSuccess(onUpdateAvatar).onFailure {
        avatarError.value = "Не удалось подготовить аватар. Используйте JPEG, PNG или WEBP до 6 МБ."
    }
}
