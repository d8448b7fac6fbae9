/*
 * Supplies reusable button labels, each a composable lambda with a RowScope receiver so it fits a
 * button's content slot, and each passing one fixed Russian string to LocalizedText. Being
 * top-level vals, each lambda is created once and shared by every caller and recomposition.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import ru.gallanor.tai.ui.localization.LocalizedText

// Button labels used by AccessGateScreen; each is placed inside a Button or TextButton row.

internal val selectLabel: @Composable (RowScope.() -> Unit) = {
    LocalizedText("Выбрать")
}

/**
 * The RowScope receiver goes unused in the body, but it gives the lambda the type a row content
 * slot expects.
 */
internal val cancelLabel: @Composable (RowScope.() -> Unit) = {
    LocalizedText("Отмена")
}

internal val backToLoginLabel: @Composable (RowScope.() -> Unit) = {
    LocalizedText("Вернуться ко входу")
}

internal val retryLabel: @Composable (RowScope.() -> Unit) = {
    LocalizedText("Повторить")
}

internal val checkAgainLabel: @Composable (RowScope.() -> Unit) = {
    LocalizedText("Проверить снова")
}

internal val backToAppLabel: @Composable (RowScope.() -> Unit) = {
    LocalizedText("Вернуться в приложение")
}

/**
 * Only the text is rendered here; what the click does is set by the button that hosts this label.
 */
internal val openTelegramLabel: @Composable (RowScope.() -> Unit) = {
    LocalizedText("Открыть Telegram")
}

internal val backLabel: @Composable (RowScope.() -> Unit) = {
    LocalizedText("Вернуться")
}

internal val openTermsLabel: @Composable (RowScope.() -> Unit) = {
    LocalizedText("Открыть условия")
}

internal val acceptLabel: @Composable (RowScope.() -> Unit) = {
    LocalizedText("Принимаю")
}

internal val saveLabel: @Composable (RowScope.() -> Unit) = {
    LocalizedText("Сохранить")
}

internal val openPolicyLabel: @Composable (RowScope.() -> Unit) = {
    LocalizedText("Открыть Политику")
}

internal val openConsentLabel: @Composable (RowScope.() -> Unit) = {
    LocalizedText("Открыть согласие")
}

internal val agreeToDataProcessingLabel: @Composable (RowScope.() -> Unit) = {
    LocalizedText("Согласен на обработку данных")
}

/**
 * The em dash is part of the literal, so editing it changes the exact string handed to
 * LocalizedText.
 */
internal val disagreeAndExitLabel: @Composable (RowScope.() -> Unit) = {
    LocalizedText("Не согласен — выйти")
}
