/*
 * Models one page of a character's memories, with total, limit and next_offset for paging.
 */
package ru.gallanor.tai.data.api

data class CharacterMemoriesResponse(
    val status: String,
    val character_id: String? = null,
    val character_name: String? = null,
    val memories: List<CharacterMemoryDto> = emptyList(),
    val total: Int = 0,
    val limit: Int = 15,
    val next_offset: Int? = null
)
