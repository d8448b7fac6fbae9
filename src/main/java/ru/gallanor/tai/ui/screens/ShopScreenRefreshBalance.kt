/*
 * A callback that calls the view model's refreshBalance each time it is invoked.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.ShopViewModel

internal class ShopScreenRefreshBalance(
    private val receiver: ShopViewModel,
) : () -> Unit {
    override fun invoke() = receiver.refreshBalance()
}
