/*
 * Lab caller identity where user_id is required, is_super_admin defaults to false and permissions
 * to an empty list.
 */
package ru.gallanor.tai.data.api

data class LabMeResponse(
    val user_id: Long,
    val username: String? = null,
    val is_super_admin: Boolean = false,
    val permissions: List<String> = emptyList()
)
