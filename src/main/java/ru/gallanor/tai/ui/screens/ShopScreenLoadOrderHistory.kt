/*
 * A callback that calls the view model's loadOrderHistory each time it is invoked.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.ShopViewModel

internal class ShopScreenLoadOrderHistory(
    private val receiver: ShopViewModel,
) : () -> Unit {
    override fun invoke() = receiver.loadOrderHistory()
}
