package ru.gallanor.tai.ui.screens

import android.content.Context
import android.net.Uri
import android.util.Base64
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the picked image behind [uri] off the main thread and returns its bytes as one Base64 string
 * without line breaks, the content_base64 that banner and avatar uploads send. A Uri that cannot be
 * opened throws; the server judges the format and size.
 */
suspend fun readBannerBase64(context: Context, uri: Uri): String = withContext(Dispatchers.IO) {
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: throw FileNotFoundException(uri.toString())
    Base64.encodeToString(bytes, Base64.NO_WRAP)
}
