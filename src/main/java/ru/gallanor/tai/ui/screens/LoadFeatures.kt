/*
 * Returns the features map, name to Boolean, from AppDataRepository's bootstrap result.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.remote.AppDataRepository

suspend fun loadFeatures(): Map<String, Boolean> = AppDataRepository.getBootstrap().features
