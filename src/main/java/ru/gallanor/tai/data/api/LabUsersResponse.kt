/*
 * A page of lab users; the defaults are page 1 of 20 with no error.
 */
package ru.gallanor.tai.data.api

data class LabUsersResponse(
    val users: List<LabUserDto> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val per_page: Int = 20,
    val error: String? = null
)
