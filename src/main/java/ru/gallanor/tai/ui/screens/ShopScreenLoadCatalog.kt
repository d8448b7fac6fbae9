/*
 * A callback that calls the view model's loadCatalog each time it is invoked.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.ShopViewModel

internal class ShopScreenLoadCatalog(
    private val receiver: ShopViewModel,
) : () -> Unit {
    override fun invoke() = receiver.loadCatalog()
}
