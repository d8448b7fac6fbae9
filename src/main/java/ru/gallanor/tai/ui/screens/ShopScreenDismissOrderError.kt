/*
 * A callback that calls the view model's dismissOrderError each time it is invoked.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.ShopViewModel

internal class ShopScreenDismissOrderError(
    private val receiver: ShopViewModel,
) : () -> Unit {
    override fun invoke() = receiver.dismissOrderError()
}
