/*
 * Holds one character record with a required id, name, description and nullable banner_id, while
 * the remaining fields have defaults and may be omitted.
 */
package ru.gallanor.tai.data.api

data class CharacterDto(
    val id: String,
    val name: String,
    val description: String,
    val banner_id: String?,
    val category_names: List<String>? = null,
    val is_user_created: Boolean = false,
    val active_users: Int? = null,
)
