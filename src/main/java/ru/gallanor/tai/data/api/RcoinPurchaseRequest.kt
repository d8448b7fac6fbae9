/*
 * Wraps one Int amount to purchase; no range check is made here.
 */
package ru.gallanor.tai.data.api

data class RcoinPurchaseRequest(
    val amount: Int,
)
