/*
 * Carries variant_index and current_index; nothing here checks their range or that they differ.
 */
package ru.gallanor.tai.data.api

data class ReplyVariantSelectRequest(
    val variant_index: Int,
    val current_index: Int,
)
