/*
 * Holds the outcome of sending a chat message: a status, optional reply text with alternative
 * variants, and details of the models involved.
 */
package ru.gallanor.tai.data.api

/**
 * Every field except status and model_label has a default and can be omitted when constructing;
 * model_label is nullable but must still be passed explicitly.
 */
data class ChatSendResponse(
    val status: String,
    val reply: String? = null,
    val model_label: String?,
    val requested_model: String? = null,
    val actual_model: String? = null,
    val fallback_used: Boolean = false,
    val code: String? = null,
    val reply_variants: List<String>? = null,
    val reply_variant_index: Int? = null,
    val debug_metadata: ChatDebugMetadataDto? = null,
    val user_message: ChatMessageDto? = null,
    val model_message: ChatMessageDto? = null
)
