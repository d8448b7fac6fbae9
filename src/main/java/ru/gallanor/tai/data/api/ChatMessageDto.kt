/*
 * Describes one chat message; role, content and timestamp are required, while media, reply
 * variants, debug metadata and id are optional.
 */
package ru.gallanor.tai.data.api

data class ChatMessageDto(
    val role: String,
    val content: String,
    val timestamp: String,
    val message_type: String? = null,
    val media_url: String? = null,
    val media_mime_type: String? = null,
    val media_model: String? = null,
    val reply_variants: List<String>? = null,
    val reply_variant_index: Int? = null,
    val debug_metadata: ChatDebugMetadataDto? = null,
    val message_id: Long? = null,
)
