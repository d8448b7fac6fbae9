/*
 * A callback that passes the amount it receives straight to the view model's purchaseRcoins.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.ShopViewModel

internal class ShopScreenPurchaseRcoins(
    private val receiver: ShopViewModel,
) : (Int) -> Unit {
    override fun invoke(amountRub: Int) = receiver.purchaseRcoins(amountRub)
}
