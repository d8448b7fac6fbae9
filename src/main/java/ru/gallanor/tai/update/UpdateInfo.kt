package ru.gallanor.tai.update

/** A newer app version offered by the server's version.json. */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val changelog: String,
    val apkUrl: String,
)

sealed interface UpdateCheckResult {
    data class Available(val info: UpdateInfo) : UpdateCheckResult
    data object UpToDate : UpdateCheckResult
    data class Failed(val message: String) : UpdateCheckResult
}

sealed interface UpdateDownloadState {
    data object Idle : UpdateDownloadState
    /** progress in percent, or null while the size is unknown. */
    data class Downloading(val progress: Int?) : UpdateDownloadState
    data object ReadyToInstall : UpdateDownloadState
    data class Failed(val message: String) : UpdateDownloadState
}
