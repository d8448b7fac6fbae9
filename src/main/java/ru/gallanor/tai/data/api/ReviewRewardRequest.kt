package ru.gallanor.tai.data.api

/**
 * Gson writes this property as the review_text key, so keep the name.
 */
data class ReviewRewardRequest(
    val review_text: String,
)
