package ru.gallanor.tai.data.api

/**
 * ultra must stay declared before ultra_duo, since its default reads it.
 */
data class SubscriptionFeatureDto(
    val id: String,
    val title: String,
    val free: String,
    val pro: String,
    val ultra: String,
    val ultra_duo: String = ultra,  // equal to ultra if not specified
)
