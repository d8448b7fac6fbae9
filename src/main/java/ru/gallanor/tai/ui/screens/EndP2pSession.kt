/*
 * Calls TaiApi.endP2pSession with no arguments and returns whatever it yields.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.TaiApi

suspend fun endP2pSession(api: TaiApi) = api.endP2pSession()
