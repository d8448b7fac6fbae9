/*
 * Bundles the home dashboard data into one immutable value; nullable fields and defaults let any
 * part be absent.
 */
package ru.gallanor.tai.ui.viewmodels

import ru.gallanor.tai.data.api.AppVersionDto

data class HomeDashboard(
    val latestVersion: AppVersionDto?,
    val hasSubscription: Boolean?,
    val recentChats: List<HomeRecentChatUi>,
    val recentChatsAvailable: Boolean,
    val quota: HomeQuotaUi? = null,
    val rcoins: Int? = null,
    val isUltra: Boolean = false
)
