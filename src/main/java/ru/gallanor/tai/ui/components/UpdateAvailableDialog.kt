/*
 * Shows the app-update offer as a Material alert dialog whose body and buttons follow the download
 * state that UpdateManager holds. Reading that state through the delegate makes the dialog
 * recompose whenever the state changes. Starting or retrying the download and closing the dialog
 * are left to the caller through onUpdateClick and onDismiss. While a download is running, the
 * dialog cannot be dismissed and both buttons are disabled.
 */
package ru.gallanor.tai.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.update.UpdateDownloadState
import ru.gallanor.tai.update.UpdateInfo
import ru.gallanor.tai.update.UpdateManager

@Composable
fun UpdateAvailableDialog(
    info: UpdateInfo,
    onDismiss: () -> Unit,
    onUpdateClick: () -> Unit,
) {
    // Пока скачиваем — не даём закрывать диалог и нажимать кнопки.
    val downloadState by UpdateManager.downloadState
    // Worked out once per recomposition and shared by onDismissRequest and both buttons, so a tap
    // outside the dialog is ignored while a download runs.
    val isDownloading = downloadState is UpdateDownloadState.Downloading

    AlertDialog(
        onDismissRequest = { if (!isDownloading) onDismiss() },
        confirmButton = {
            TextButton(onClick = onUpdateClick, enabled = !isDownloading) {
                // Only the Failed state relabels the button as retry, and the retry still goes
                // through the same onUpdateClick callback.
                LocalizedText(if (downloadState is UpdateDownloadState.Failed) "Повторить" else "Обновить")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isDownloading) {
                LocalizedText("Позже")
            }
        },
        title = {
            LocalizedText("Доступно обновление ${info.versionName}")
        },
        text = {
            Column {
                // An empty or whitespace-only changelog falls back to the generic new-version
                // sentence.
                LocalizedText(info.changelog.ifBlank { "Вышла новая версия приложения." })

                // Binding the state to a local val lets each branch smart-cast it, which a
                // delegated property does not allow.
                when (val state = downloadState) {
                    is UpdateDownloadState.Downloading -> {
                        LocalizedText(
                            text = if (state.progress != null) "Загрузка: ${state.progress}%" else "Загрузка…",
                            modifier = Modifier.padding(top = 12.dp),
                            style = MaterialTheme.typography.bodySmall
                        )
                        // Определённый прогресс → показываем; неизвестный → бесконечную полоску
                        if (state.progress == null) {
                            // With a null progress the indicator has no value, so it shows an
                            // endless animated bar.
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
                        } else {
                            // Progress is a percentage, so it is divided by 100f to get a
                            // fraction, for example 45 becomes 0.45.
                            LinearProgressIndicator(
                                progress = { state.progress / 100f },
                                modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
                            )
                        }
                    }
                    is UpdateDownloadState.ReadyToInstall -> {
                        LocalizedText(
                            "Загрузка завершена, открываю установку…",
                            modifier = Modifier.padding(top = 12.dp),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    is UpdateDownloadState.Failed -> {
                        // The failure message is shown as given, in the theme's error color.
                        LocalizedText(
                            state.message,
                            modifier = Modifier.padding(top = 12.dp),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    is UpdateDownloadState.Idle -> Unit
                }
            }
        }
    )
}
