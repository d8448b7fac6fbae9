/*
 * Renders the order at the given index of the list as an OrderCard.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.gallanor.tai.data.api.OrderDto

@Composable
fun ShopOrdersTabItem(
    scope: LazyItemScope,
    index: Int,
    items: List<OrderDto>,
) {
    OrderCard(items[index])
}
