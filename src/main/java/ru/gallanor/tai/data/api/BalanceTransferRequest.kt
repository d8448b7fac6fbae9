/*
 * Asks to move an integer amount to a recipient, tagged with an idempotency key.
 */
package ru.gallanor.tai.data.api

data class BalanceTransferRequest(
    val recipient: String,
    val amount: Int,
    val idempotency_key: String
)
