/*
 * Carries the image generation quota, the cost of each mode and the generation flags as one
 * immutable value.
 */
package ru.gallanor.tai.data.api

/**
 * Status, is_ultra, remaining, limit, both costs and can_generate have no defaults and must always
 * be given, while has_image_key falls back to true.
 */
data class ImageGenerationOptionsResponse(
    val status: String,
    val is_ultra: Boolean,
    val has_image_key: Boolean = true,
    val remaining: Double,
    val remaining_text: String? = null,
    val limit: Double,
    val normal_cost: Double,
    val normal_cost_text: String? = null,
    val normal_cost_rc: Int = 0,
    val pro_cost: Double,
    val pro_cost_text: String? = null,
    val pro_cost_rc: Int = 0,
    val rcoins: Int = 0,
    val rc_per_attempt: Int = 0,
    val daily_used_percent: Double = 0.0,
    val remaining_percent: Double = 0.0,
    val reset_at: String? = null,
    val normal_cost_percent: Double = 9.0,
    val pro_cost_percent: Double = 9.0,
    val can_generate_openrouter: Boolean = false,
    val can_generate: Boolean,
    val message: String? = null
)
