package ru.gallanor.tai.util

/** The `detail` object of the server's error body, as ApiErrorMapper parses it. */
data class ApiErrorDetail(
    val code: String? = null,
    val message: String? = null,
    val channels: List<String> = emptyList(),
)

/** A 403 `subscription_required`: the channels to subscribe to before retrying. */
data class SubscriptionRequiredInfo(
    val message: String,
    val channels: List<String>,
)
