/*
 * Calls unlinkUltraDuo on the API receiver with no arguments.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.TaiApi

internal suspend fun TaiApi.unlinkUltraDuo() = unlinkUltraDuo()
