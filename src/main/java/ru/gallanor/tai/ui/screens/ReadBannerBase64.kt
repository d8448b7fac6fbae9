package ru.gallanor.tai.ui.screens

import android.content.Context
import android.net.Uri
import android.util.Base64

/**
 * The picked image's bytes as one Base64 string without line breaks, as the banner and avatar uploads
 * send them; the server checks the format and size. Blocking: call it off the main thread.
 */
fun readBannerBase64(context: Context, uri: Uri): String {
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: error("Не удалось прочитать изображение")
    return Base64.encodeToString(bytes, Base64.NO_WRAP)
}
