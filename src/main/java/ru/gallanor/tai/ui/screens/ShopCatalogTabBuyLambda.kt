/*
 * Binds one catalog item to a purchase callback, so the card that receives it only needs to supply
 * the quantity and payment method.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.ShopItemDto

internal class ShopCatalogTabBuyLambda(
    private val onBuy: (ShopItemDto, Int, String) -> Unit,
    private val item: ShopItemDto,
) : (Int, String) -> Unit {
    override fun invoke(quantity: Int, paymentMethod: String) {
        onBuy(item, quantity, paymentMethod)
    }
}
