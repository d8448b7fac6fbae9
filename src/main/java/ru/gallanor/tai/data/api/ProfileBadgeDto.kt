/*
 * Profile badge data: id, emoji, title and a nullable description.
 */
package ru.gallanor.tai.data.api

data class ProfileBadgeDto(
    val id: String,
    val emoji: String,
    val title: String,
    val description: String?
)
