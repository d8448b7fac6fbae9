/*
 * Describes an order to place, by type identifier and payment method.
 */
package ru.gallanor.tai.data.api

/**
 * Only type_id and payment_method must be given; quantity defaults to 1.
 */
data class CreateOrderRequest(
    val type_id: String,
    val quantity: Int = 1,
    val description: String? = null,
    val payment_method: String
)
