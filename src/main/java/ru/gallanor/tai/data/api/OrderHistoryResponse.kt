/*
 * Wraps a status string together with a list of order records.
 */
package ru.gallanor.tai.data.api

data class OrderHistoryResponse(val status: String, val orders: List<OrderDto>)
