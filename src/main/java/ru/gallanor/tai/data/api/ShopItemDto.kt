package ru.gallanor.tai.data.api

/**
 * price, price_original and discount_percent are nullable, so any may be absent.
 */
data class ShopItemDto(
    val type_id: String,
    val name: String,
    val shop_category: String?,
    val requires_description: Boolean,
    val price: Int?,            // final price (with discount)
    val price_original: Int?,   // original price before discount
    val discount_percent: Int?,
    val ticket_cost: Int?,
    val max_quantity: Int,
)
