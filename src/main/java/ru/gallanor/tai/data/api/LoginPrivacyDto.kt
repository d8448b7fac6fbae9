/*
 * Carries the tid_login_disabled flag, which is false when left unset.
 */
package ru.gallanor.tai.data.api

data class LoginPrivacyDto(
    val tid_login_disabled: Boolean = false
)
