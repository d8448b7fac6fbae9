/*
 * Checks a server for a newer build of the app, downloads its APK and hands it to the system
 * installer, publishing progress as Compose state. checkForUpdate picks stable or, when enabled,
 * beta version info and reports Available only for a versionCode above the running build.
 * downloadAndInstall then works on a background scope: resolveUpdateUrl limits the link to HTTPS
 * on the API host, downloadToFile streams into a temporary file under a size cap,
 * validateDownloadedApk compares package, version and signer digests with the installed app, and
 * installApk starts the installer. Every step reports through the one shared downloadState, and a
 * new download is ignored while the previous job is still active.
 */
package ru.gallanor.tai.update

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.FileProvider

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

import retrofit2.HttpException

import ru.gallanor.tai.BuildConfig
import ru.gallanor.tai.data.api.RetrofitClient
import ru.gallanor.tai.data.remote.AppVersionRepository

object UpdateManager {

    /**
     * A fixed name means each download replaces the previous APK; downloadToFile also derives its
     * temporary ".part" file from it.
     */
    private const val DOWNLOAD_FILE_NAME = "TAI-update.apk"

    /**
     * SupervisorJob keeps the scope usable after a failed download, and the IO dispatcher fits the
     * blocking network and file calls made inside it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the most recently launched download so downloadAndInstall can tell whether one is
     * still running.
     */
    private var downloadJob: Job? = null

    /**
     * Written from the IO coroutine during downloads, and exposed below as a read-only State for
     * the UI.
     */
    private val _downloadState = mutableStateOf<UpdateDownloadState>(UpdateDownloadState.Idle)
    val downloadState: State<UpdateDownloadState> = _downloadState

    // Сбросить состояние скачивания
    fun resetDownloadState() {
        _downloadState.value = UpdateDownloadState.Idle
    }

    // ── Проверка обновлений через API ─────────────────────────────────────
    //
    // Сначала берем stable через AppVersionRepository. Beta проверяем отдельно
    // и только если пользователь включил beta-обновления. Beta считается
    // обновлением только если она новее stable. Все исключения, кроме
    // CancellationException, мапятся в Failed.

    suspend fun checkForUpdate(forceRefresh: Boolean = false): UpdateCheckResult {
        return try {
            // forceRefresh is passed through so the repository can skip whatever it has already
            // loaded.
            val stableDto = AppVersionRepository.get(forceRefresh = forceRefresh)
            val sessionManager = RetrofitClient.sessionManager
            // A null sessionManager counts as beta disabled, so only the stable channel is used.
            val betaDto = if (sessionManager?.betaUpdatesEnabled == true) {
                try {
                    RetrofitClient.api.getBetaAppVersion()
                } catch (error: HttpException) {
                    // 404 — beta-канала нет; прочие HTTP-ошибки не
                    // проглатываем.
                    if (error.code() == 404) null else throw error
                }
            } else null

            // Example: installed 10, stable 12, beta 14 gives beta; beta 11 gives stable 12, so
            // the beta channel never offers an older build than stable.
            val dto = if (
                betaDto != null &&
                betaDto.versionCode > stableDto.versionCode &&
                sessionManager?.betaUpdatesEnabled == true
            ) betaDto else stableDto

            if (dto.versionCode > BuildConfig.VERSION_CODE) {
                UpdateCheckResult.Available(
                    UpdateInfo(
                        versionCode = dto.versionCode,
                        versionName = dto.versionName,
                        changelog = dto.changelog,
                        apkUrl = dto.apk_url
                    )
                )
            } else {
                UpdateCheckResult.UpToDate
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the calling coroutine stops the check instead of being
            // reported as Failed.
            throw e
        } catch (_: Exception) {
            // Любые проблемы сети/парсинга — короткое пользовательское сообщение.
            UpdateCheckResult.Failed("Не удалось проверить обновления. Проверьте подключение к интернету.")
        }
    }

    // ── Запуск скачивания и установки ─────────────────────────────────────

    fun canInstallPackages(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            context.packageManager.canRequestPackageInstalls()

    /**
     * Opens the per-app "install unknown apps" settings screen; NEW_TASK lets it start from a
     * non-Activity context.
     */
    fun installPermissionIntent(context: Context): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Скачивает APK в папку загрузок приложения (или во внутреннюю filesDir),
     * проверяет его и запускает установку. apkUrl резолвится относительно
     * BASE_URL. Файл перезаписывается при каждом скачивании.
     */
    fun downloadAndInstall(context: Context, info: UpdateInfo) {
        // A second tap while a download is active does nothing, and the current state is left
        // unchanged.
        if (downloadJob?.isActive == true) return

        val appContext = context.applicationContext
        // Falls back to internal storage when external app storage is unavailable.
        val downloadsDir = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: appContext.filesDir
        val targetFile = File(downloadsDir, DOWNLOAD_FILE_NAME)

        // Set before the coroutine starts so the UI shows progress at once.
        _downloadState.value = UpdateDownloadState.Downloading(0)

        downloadJob = scope.launch {
            try {
                val fullUrl = resolveUpdateUrl(info.apkUrl)

                if (targetFile.exists() && !targetFile.delete()) {
                    error("Не удалось очистить предыдущий файл обновления")
                }

                downloadToFile(url = fullUrl, targetFile = targetFile)
                validateDownloadedApk(
                    context = appContext,
                    file = targetFile,
                    expectedVersionCode = info.versionCode
                )
                _downloadState.value = UpdateDownloadState.ReadyToInstall
                installApk(appContext, targetFile)
            } catch (e: Exception) {
                // Any failure removes the partial or rejected APK. Only messages starting with
                // "Обновление" or "Файл" reach the user: a rejected host or signature is shown as
                // is, while "HTTP 500" or a rename failure turns into the generic text.
                targetFile.delete()
                _downloadState.value = UpdateDownloadState.Failed(
                    e.message
                        ?.takeIf { it.startsWith("Обновление") || it.startsWith("Файл") }
                        ?: "Не удалось скачать обновление"
                )
            }
        }
    }

    internal fun resolveUpdateUrl(apkUrl: String, baseUrl: String = RetrofitClient.BASE_URL): HttpUrl {
        val baseHttpUrl = baseUrl.toHttpUrl()
        // resolve returns null when apkUrl cannot be parsed relative to the base.
        val resolved = baseHttpUrl.resolve(apkUrl)
            ?: error("Обновление содержит некорректную ссылку")
        require(resolved.isHttps && resolved.host == baseHttpUrl.host) {
            "Обновление отклонено: APK должен загружаться с ${baseHttpUrl.host} по HTTPS"
        }
        return resolved
    }

    internal fun downloadToFile(url: HttpUrl, targetFile: File) {
        // Bytes go to a separate ".part" file, so a broken download never leaves a partial file
        // under the final name.
        val tempFile = File(targetFile.parentFile, "${targetFile.name}.part")
        tempFile.delete()
        val request = Request.Builder().url(url).build()

        try {
            RetrofitClient.getOkHttpClient().newCall(request).execute().use { response ->
                if (!response.isSuccessful) error("HTTP ${response.code}")
                val body = response.body ?: error("Empty response body")
                // contentLength is -1 when the server sends no length; only an explicit 0 is
                // rejected here.
                val total = body.contentLength()
                if (total == 0L) error("Файл обновления пуст")
                // Не больше 200 МБ
                if (total > 209_715_200L) {
                    error("Файл обновления превышает допустимый размер")
                }

                body.byteStream().use { input ->
                    tempFile.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var downloaded = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read == -1) break
                            downloaded += read
                            if (downloaded > 209_715_200L) {
                                error("Файл обновления превышает допустимый размер")
                            }
                            output.write(buffer, 0, read)

                            // Example: 5,000,000 of 20,000,000 bytes gives 25. The state is
                            // updated after every buffer read.
                            val progress = if (total > 0) {
                                (downloaded * 100 / total).toInt()
                            } else {
                                // Размер неизвестен (нет Content-Length) —
                                // прогресс неопределённый.
                                null
                            }
                            _downloadState.value = UpdateDownloadState.Downloading(progress)
                        }
                    }
                }
            }

            // The existing target is removed first because renameTo can fail when the destination
            // already exists.
            if (targetFile.exists()) targetFile.delete()
            if (!tempFile.renameTo(targetFile)) error("Не удалось сохранить файл обновления")
        } catch (t: Throwable) {
            tempFile.delete()
            throw t
        }
    }

    internal fun validateDownloadedApk(context: Context, file: File, expectedVersionCode: Int) {
        val packageManager = context.packageManager
        // Selects the signature flag that the platform version supports; signerDigests reads the
        // matching field.
        val signatureFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
        // Android 13 and later use the PackageInfoFlags overload; older versions take an int flag.
        val downloadedInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageArchiveInfo(
                file.absolutePath,
                PackageManager.PackageInfoFlags.of(signatureFlag.toLong())
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageArchiveInfo(file.absolutePath, signatureFlag)
        } ?: error("Файл обновления не является корректным APK")

        require(downloadedInfo.packageName == context.packageName) {
            "Обновление отклонено: неверный пакет приложения"
        }

        val downloadedVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            downloadedInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            downloadedInfo.versionCode.toLong()
        }
        // The APK must match the versionCode the server announced and still be newer than the
        // running build, so a downgrade or a swapped file is rejected.
        require(downloadedVersionCode == expectedVersionCode.toLong() && downloadedVersionCode > BuildConfig.VERSION_CODE) {
            "Обновление отклонено: версия APK не совпадает с манифестом обновления"
        }

        val installedInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(signatureFlag.toLong())
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(context.packageName, signatureFlag)
        }

        val installedDigests = installedInfo.signerDigests()
        val downloadedDigests = downloadedInfo.signerDigests()
        // The signer sets must be equal and non-empty, so an install with no readable signers
        // rejects every update instead of matching an empty set.
        require(installedDigests.isNotEmpty() && installedDigests == downloadedDigests) {
            "Обновление отклонено: подпись APK не совпадает с установленным приложением"
        }
    }

    @Suppress("DEPRECATION")
    private fun PackageInfo.signerDigests(): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A missing signingInfo gives an empty set, which fails the check in
            // validateDownloadedApk.
            signingInfo?.apkContentsSigners.orEmpty()
        } else {
            this.signatures.orEmpty()
        }
        return signatures.map { signature ->
            MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray())
                .joinToString(separator = "") { byte -> "%02x".format(byte) }
        }.toSet()
    }

    // ── Установка APK через системный установщик ──────────────────────────

    internal fun installApk(context: Context, file: File) {
        // getUriForFile throws unless this authority and the file's directory are configured for a
        // FileProvider; the exception reaches the catch in downloadAndInstall.
        val authority = "${context.packageName}.fileprovider"
        val uri = FileProvider.getUriForFile(context, authority, file)
        // ACTION_INSTALL_PACKAGE стартует не наш компонент, а системный
        // установщик, поэтому кроме FLAG_GRANT_READ_URI_PERMISSION право
        // чтения URI выдаётся каждому найденному установщику явно.
        val installIntent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Putting the URI in clipData lets the read grant flag apply to it as well as to the
            // data URI.
            clipData = ClipData.newRawUri("Обновление T-AI", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val installers = context.packageManager.queryIntentActivities(
            installIntent,
            PackageManager.MATCH_DEFAULT_ONLY
        )
        installers.forEach { resolveInfo ->
            context.grantUriPermission(
                resolveInfo.activityInfo.packageName,
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
        // The application context has no task of its own, so NEW_TASK added above is required
        // here; if no installer exists, the thrown exception also becomes a generic Failed state.
        context.startActivity(installIntent)
    }
}
