/*
 * Response for a reply-variant choice: the chosen reply, all variants and its index.
 */
package ru.gallanor.tai.data.api

data class ReplyVariantSelectResponse(
    val status: String,
    val reply: String,
    val reply_variants: List<String>,
    val reply_variant_index: Int,
    val debug_metadata: ChatDebugMetadataDto? = null,
)
