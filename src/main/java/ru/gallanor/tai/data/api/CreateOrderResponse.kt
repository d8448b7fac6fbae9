/*
 * Result of placing an order, where price, pay_url and new_ticket_balance may be absent.
 */
package ru.gallanor.tai.data.api

data class CreateOrderResponse(
    val status: String,
    val order_id: String,
    val payment_method: String,
    val price: Int?,
    val pay_url: String? = null,
    val new_ticket_balance: Int? = null
)
