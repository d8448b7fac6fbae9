/*
 * Fetches the bootstrap response through AppDataRepository, passing true to getBootstrap.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.BootstrapResponse
import ru.gallanor.tai.data.remote.AppDataRepository

internal suspend fun loadBootstrap(): BootstrapResponse = AppDataRepository.getBootstrap(true)
