/*
 * Holds per-reply diagnostics: provider, model, token counts and whether a fallback model was
 * used.
 */
package ru.gallanor.tai.data.api

/**
 * Only provider and model are required; the other fields default to null, and fallback_used
 * defaults to false.
 */
data class ChatDebugMetadataDto(
    val provider: String,
    val model: String,
    val key_fingerprint: String? = null,
    val finish_reason: String? = null,
    val estimated_input_tokens: Int? = null,
    val estimated_output_tokens: Int? = null,
    val prompt_tokens: Int? = null,
    val output_tokens: Int? = null,
    val thought_tokens: Int? = null,
    val total_tokens: Int? = null,
    val requested_model: String? = null,
    val actual_model: String? = null,
    val fallback_used: Boolean = false,
)
