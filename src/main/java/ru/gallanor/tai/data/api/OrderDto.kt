/*
 * Holds one order record; only price and timestamp are declared nullable.
 */
package ru.gallanor.tai.data.api

data class OrderDto(
    val order_id: String,
    val description: String,
    val order_type: String,
    val price: Int?,
    val quantity: Int,
    val status: String,
    val timestamp: String?
)
