/*
 * Builds the home dashboard from three independent sources fetched in parallel: app version info,
 * the three most recent characters and the user profile. Each fetch is wrapped in runCatching
 * inside supervisorScope, so one failure neither cancels the others nor escapes. homeState becomes
 * Error only when all three fail; otherwise it becomes Success, with nulls or an empty list in
 * place of the missing parts. refreshDynamicData later re-fetches only the profile and patches
 * quota, rcoins and the ultra flag into the existing Success through withRefreshedBalances.
 */
package ru.gallanor.tai.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import ru.gallanor.tai.data.api.RecentCharacterDto
import ru.gallanor.tai.data.api.RetrofitClient
import ru.gallanor.tai.data.remote.AppDataRepository
import ru.gallanor.tai.data.remote.AppVersionRepository
import ru.gallanor.tai.util.toUserMessage

class MainViewModel : ViewModel() {

    private val api = RetrofitClient.api
    private val _homeState = MutableStateFlow<ViewState<HomeDashboard>>(ViewState.Loading)
    val homeState: StateFlow<ViewState<HomeDashboard>> = _homeState.asStateFlow()

    /**
     * Kept so refreshDynamicData can see whether a refresh is still running and avoid starting a
     * second one.
     */
    private var dynamicRefreshJob: Job? = null

    init {
        loadHome()
    }

    fun loadHome() {
        viewModelScope.launch {
            _homeState.value = ViewState.Loading

            supervisorScope {
                val versionDeferred = async { runCatching { AppVersionRepository.get() } }
                val recentDeferred = async { runCatching { api.getRecentCharacters(3) } }
                val profileDeferred = async { runCatching { AppDataRepository.getProfile() } }

                val versionResult = versionDeferred.await()
                val recentResult = recentDeferred.await()
                val profileResult = profileDeferred.await()

                // This is the first failure in the order version, recent, profile; it is used only
                // for the message when all three failed.
                val error = listOf(versionResult, recentResult, profileResult)
                    .firstNotNullOfOrNull { it.exceptionOrNull() }

                // One or two failures out of three still lead to Success with partial data.
                if (versionResult.isFailure && recentResult.isFailure && profileResult.isFailure) {
                    _homeState.value = ViewState.Error(error?.toUserMessage("Не удалось загрузить Главную") ?: "Не удалось загрузить Главную")
                    return@supervisorScope
                }

                val profile = profileResult.getOrNull()
                val releaseInfo = versionResult.getOrNull()
                // recentResult.isSuccess lets the dashboard tell a failed recent list from a truly
                // empty one, since both map to an empty list. The pro flag is null and isUltra is
                // false when the profile is missing.
                _homeState.value = ViewState.Success(
                    HomeDashboard(
                        releaseInfo,
                        profile?.let { it.is_pro || it.is_ultra },
                        recentResult.getOrNull()
                            ?.characters
                            ?.map { it.toHomeChat() }
                            .orEmpty(),
                        recentResult.isSuccess,
                        profile?.quota?.let { quota ->
                            HomeQuotaUi(
                                usedPercent = quota.daily_used_percent.toFloat(),
                                remainingPercent = quota.daily_remaining_percent.toFloat(),
                                paidTokenCredits = quota.paid_token_credits,
                                canStart = quota.can_start,
                                resetAt = quota.reset_at
                            )
                        },
                        profile?.rcoins,
                        profile?.is_ultra == true
                    )
                )
            }
        }
    }

    fun refreshDynamicData() {
        // Does nothing while a refresh is active, or before a load has succeeded, for example
        // during Loading or after Error.
        if (dynamicRefreshJob?.isActive == true || _homeState.value !is ViewState.Success) return

        dynamicRefreshJob = viewModelScope.launch {
            // forceRefresh is passed so the repository fetches anew; on failure homeState is left
            // as it was. The current Success is read again after the fetch, so if loadHome has
            // replaced it in the meantime with Loading or Error, no update is made.
            runCatching { AppDataRepository.getProfile(forceRefresh = true) }
                .onSuccess { profile ->
                    (_homeState.value as? ViewState.Success)?.data?.let { current ->
                        _homeState.value = ViewState.Success(
                            current.withRefreshedBalances(
                                quota = HomeQuotaUi(
                                    usedPercent = profile.quota.daily_used_percent.toFloat(),
                                    remainingPercent = profile.quota.daily_remaining_percent.toFloat(),
                                    paidTokenCredits = profile.quota.paid_token_credits,
                                    canStart = profile.quota.can_start,
                                    resetAt = profile.quota.reset_at
                                ),
                                rcoins = profile.rcoins,
                                isUltra = profile.is_ultra
                            )
                        )
                    }
                }
        }
    }

    /**
     * Blank fields get placeholder text. The description is trimmed first, and only the first
     * category name is used, with a null or empty list treated as blank.
     */
    private fun RecentCharacterDto.toHomeChat(): HomeRecentChatUi {
        return HomeRecentChatUi(
            id = id,
            name = name.ifBlank { "Без имени" },
            description = description.trim().ifBlank { "Продолжите вашу историю" },
            bannerId = banner_id,
            category = category_names?.firstOrNull().orEmpty().ifBlank { "Ваш чат" }
        )
    }
}

/**
 * Keeps release info, recent chats and the pro flag from the earlier load and replaces only the
 * three balance-related fields through the data class copy.
 */
fun HomeDashboard.withRefreshedBalances(
    quota: HomeQuotaUi,
    rcoins: Int,
    isUltra: Boolean,
): HomeDashboard {
    return copy(
        quota = quota,
        rcoins = rcoins,
        isUltra = isUltra,
    )
}
