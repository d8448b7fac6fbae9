/*
 * Carries a status, payment URL, subscription type, month count and integer price in one reply.
 */
package ru.gallanor.tai.data.api

data class SubscriptionPayResponse(
    val status: String,
    val pay_url: String,
    val sub_type: String,
    val months: Int,
    val price: Int,
)
