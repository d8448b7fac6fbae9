/*
 * Keeps two Compose icon lambdas as object properties, so each is built once and callers share one
 * instance; both content descriptions pass their Russian labels through tr.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.runtime.Composable

import ru.gallanor.tai.ui.localization.tr

/**
 * Общие composable-лямбды экрана админ-панели: иконки «Назад» и «Открыть меню».
 */
object ComposableSingletonsAdminWebScreenKt {
    internal val backIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = tr("Назад")
        )
    }

    /**
     * Uses Icons.Default rather than an AutoMirrored icon, so unlike backIcon this glyph is not
     * flipped in right-to-left layouts.
     */
    internal val menuIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Default.Menu,
            contentDescription = tr("Открыть меню")
        )
    }
}
