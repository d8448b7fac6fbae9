/*
 * Enumerates four segment positions: Single, First, Middle and Last.
 */
package ru.gallanor.tai.ui.screens

enum class SettingsSegmentPosition { Single, First, Middle, Last }
