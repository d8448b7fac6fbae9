package ru.gallanor.tai.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import ru.gallanor.tai.data.api.RetrofitClient

/** Opens a link in the app the system picks for it; nothing happens when none can. */
fun openExternalUrl(context: Context, url: String) {
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * Downloads the image (with the media headers the app's own generated files need) into the app's files and
 * puts it on the clipboard through the FileProvider; false when the download or the copy fails.
 */
suspend fun copyImageToClipboard(context: Context, url: String): Boolean = withContext(Dispatchers.IO) {
    runCatching {
        val request = Request.Builder().url(url)
            .apply { RetrofitClient.mediaHeaders(url).forEach { (name, value) -> header(name, value) } }
            .build()
        val bytes = RetrofitClient.getOkHttpClient().newCall(request).execute().use { response ->
            check(response.isSuccessful) { "HTTP ${response.code}" }
            response.body!!.bytes()
        }
        val file = File(context.filesDir, "clipboard/image").apply { parentFile?.mkdirs(); writeBytes(bytes) }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val clipboard = checkNotNull(context.getSystemService(ClipboardManager::class.java))
        clipboard.setPrimaryClip(ClipData.newUri(context.contentResolver, "Изображение T-AI", uri))
    }.isSuccess
}
