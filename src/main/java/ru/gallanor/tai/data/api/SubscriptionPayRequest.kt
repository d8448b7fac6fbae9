/*
 * Pairs a subscription type with a month count for a payment request.
 */
package ru.gallanor.tai.data.api

data class SubscriptionPayRequest(
    val sub_type: String,
    val months: Int,
)
