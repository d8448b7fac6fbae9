/*
 * Holds one subscription option, pairing a length in months with its price.
 */
package ru.gallanor.tai.data.api

data class SubscriptionPlanDto(val months: Int, val price: Int)
