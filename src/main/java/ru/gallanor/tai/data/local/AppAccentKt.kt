/*
 * Lists the fixed accent options and maps any given id onto a known one, with blue as the
 * fallback.
 */
@file:JvmName("AppAccentKt")

package ru.gallanor.tai.data.local

/**
 * normalizeAppAccent checks ids against this list, so a renamed id makes values holding the old id
 * fall back to blue.
 */
val appAccentOptions = listOf(
    AppAccent("blue", "Синий", 0xFF2196F3L),
    AppAccent("sky", "Небесный", 0xFF0284C7L),
    AppAccent("cyan", "Голубой", 0xFF00879BL),
    AppAccent("teal", "Бирюзовый", 0xFF007F78L),
    AppAccent("emerald", "Изумрудный", 0xFF006D4EL),
    AppAccent("lime", "Лаймовый", 0xFF577B15L),
    AppAccent("amber", "Янтарный", 0xFF855400L),
    AppAccent("orange", "Оранжевый", 0xFFB35413L),
    AppAccent("coral", "Коралловый", 0xFFAD452FL),
    AppAccent("red", "Красный", 0xFFBD323AL),
    AppAccent("rose", "Розовый", 0xFFAA3D69L),
    AppAccent("grape", "Сливовый", 0xFF8B3FA1L),
    AppAccent("violet", "Фиолетовый", 0xFF6750A4L),
    AppAccent("lavender", "Лавандовый", 0xFF7963B6L),
    AppAccent("indigo", "Индиго", 0xFF4055AAL),
    AppAccent("slate", "Графитовый", 0xFF526475L)
)

/**
 * Matching is exact and case-sensitive: "teal" is returned as is, while null, unknown ids or
 * "Teal" all yield "blue".
 */
fun normalizeAppAccent(value: String?): String =
    value?.takeIf { accent -> appAccentOptions.any { it.id == accent } } ?: "blue"
