/*
 * Carries subscription plans grouped under string keys, along with the user's tier flags, trial
 * availability and listed features.
 */
package ru.gallanor.tai.data.api

data class SubscriptionPlansResponse(
    val status: String,
    val plans: Map<String, List<SubscriptionPlanDto>>,
    val is_pro: Boolean,
    val is_ultra: Boolean,
    val trial_available: Boolean,
    val is_ultra_duo: Boolean = false,
    val features: List<SubscriptionFeatureDto> = emptyList()
)
