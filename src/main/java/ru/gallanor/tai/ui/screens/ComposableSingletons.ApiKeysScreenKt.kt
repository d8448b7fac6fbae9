package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable

import ru.gallanor.tai.ui.localization.LocalizedText
import ru.gallanor.tai.ui.localization.tr

// Общие composable-лямбды экрана API ключей: навигация, диалог удаления ключа и поле ввода.
object `ComposableSingletons$ApiKeysScreenKt` {
    internal val `lambda$1551967823`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = tr("Назад")
        )
    }

    /**
     * The RowScope receiver fits a button's content slot, and the error color marks deletion as
     * the destructive choice.
     */
    internal val `lambda$_1205684422`: @Composable RowScope.() -> Unit = {
        LocalizedText(
            "Удалить",
            color = androidx.compose.material3.MaterialTheme.colorScheme.error
        )
    }

    internal val `lambda$1166032444`: @Composable RowScope.() -> Unit = {
        LocalizedText(
            "Отмена"
        )
    }

    /**
     * Body of the delete confirmation: warns that requests through this provider stop until a new
     * key is added.
     */
    internal val `lambda$_1655963710`: @Composable () -> Unit = {
        LocalizedText(
            "Запросы через этого провайдера перестанут работать, пока вы не добавите новый ключ."
        )
    }

    /**
     * Tinted with the error color to match the delete confirmation text.
     */
    internal val `lambda$_426276711`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            androidx.compose.material.icons.Icons.Default.Delete,
            "Удалить",
            tint = androidx.compose.material3.MaterialTheme.colorScheme.error
        )
    }

    internal val `lambda$_1692372571`: @Composable () -> Unit = {
        LocalizedText(
            "Введите ключ"
        )
    }
}
