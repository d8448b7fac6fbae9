/*
 * Loads the user's profile through AppDataRepository and exposes it as a StateFlow of ViewState
 * that moves from Loading to Success or Error on each load. The first load runs from init without
 * forcing a refresh, while later loadProfile calls force one by default. Every fetched profile
 * goes through the sanitize extensions below. They turn blank or non-string fields into null or
 * fallback text, replace a missing quota with zeros and drop badge entries that are not
 * ProfileBadgeDto.
 */
package ru.gallanor.tai.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.gallanor.tai.data.api.ProfileBadgeDto
import ru.gallanor.tai.data.api.ProfileQuotaDto
import ru.gallanor.tai.data.api.RetrofitClient
import ru.gallanor.tai.data.api.UserProfileDto
import ru.gallanor.tai.data.remote.AppDataRepository
import ru.gallanor.tai.util.toUserMessage

class ProfileViewModel : ViewModel() {
    private val api = RetrofitClient.api

    private val _profileState = MutableStateFlow<ViewState<UserProfileDto>>(ViewState.Loading)
    val profileState: StateFlow<ViewState<UserProfileDto>> = _profileState.asStateFlow()

    init {
        loadProfile(forceRefresh = false)
    }

    /**
     * Each call launches its own coroutine and earlier ones are not cancelled, so when calls
     * overlap, the one that finishes last sets the final state.
     */
    fun loadProfile(forceRefresh: Boolean = true) {
        viewModelScope.launch {
            _profileState.value = ViewState.Loading
            try {
                val response = fetchProfile(forceRefresh)
                _profileState.value = ViewState.Success(response)
            } catch (error: Exception) {
                _profileState.value = ViewState.Error(error.toUserMessage("Ошибка загрузки профиля"))
            }
        }
    }

    private suspend fun fetchProfile(forceRefresh: Boolean): UserProfileDto {
        val response = AppDataRepository.getProfile(forceRefresh)
        return response.sanitize()
    }
}

// Replaces blank or missing server values with safe defaults.
private fun UserProfileDto.sanitize(): UserProfileDto {
    // The as? casts stop a null or wrongly typed quota or badge from reaching the screen: a
    // missing quota becomes ProfileQuotaDto(0, 0, 0, null), and badges [valid, null] become a
    // one-element list.
    return copy(
        status = status.safeString(fallback = "ok"),
        username = username.safeNullableString(),
        profile_id = profile_id.safeNullableString(),
        avatar_url = avatar_url.safeNullableString(),
        model_preference = model_preference.safeNullableString(),
        favorite_character = favorite_character.safeNullableString(),
        last_active = last_active.safeNullableString(),
        status_text = status_text.safeString(fallback = "Недавно в сети"),
        pro_expires_at = pro_expires_at.safeNullableString(),
        pro_boost_granted_at = pro_boost_granted_at.safeNullableString(),
        ultra_expires_at = ultra_expires_at.safeNullableString(),
        quota = (quota as? ProfileQuotaDto)?.sanitize() ?: ProfileQuotaDto(0, 0, 0, null),
        badges = badges.orEmpty().mapNotNull { (it as? ProfileBadgeDto)?.sanitize() }
    )
}

/**
 * A negative daily_limit is raised to zero, so -5 becomes 0, while null stays null.
 */
private fun ProfileQuotaDto.sanitize(): ProfileQuotaDto {
    return copy(
        daily_limit = daily_limit?.coerceAtLeast(0),
        date = date.safeNullableString()
    )
}

private fun ProfileBadgeDto.sanitize(): ProfileBadgeDto {
    return copy(
        id = id.safeString(fallback = "badge"),
        emoji = emoji.safeString(fallback = "*"),
        title = title.safeString(fallback = "Награда"),
        description = description.safeNullableString()
    )
}

/**
 * Falls back for null, non-string and blank values alike, so "   " gives the fallback.
 */
private fun Any?.safeString(fallback: String): String = safeNullableString() ?: fallback

/**
 * Kept text is not trimmed, so " Bob " stays " Bob ", while "" or "  " becomes null.
 */
private fun Any?.safeNullableString(): String? = (this as? String)?.takeIf { it.isNotBlank() }
