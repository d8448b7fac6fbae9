/*
 * Renders one catalog row. It derives order-type and balance flags from the screen state and
 * passes them to ShopItemCard, together with a remembered buy callback bound to this item.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.gallanor.tai.data.api.ShopItemDto

@Composable
fun ShopCatalogTabItem(
    scope: LazyItemScope,
    index: Int,
    items: List<ShopItemDto>,
    ticketBalance: Int,
    activeOrderTypeId: String?,
    isBalanceLoading: Boolean,
    balanceError: String?,
    onBuy: (ShopItemDto, Int, String) -> Unit,
) {
    val item = items[index]
    val hasActiveOrderType = activeOrderTypeId != null
    // True when the item's type_id equals the active order type id.
    val isActiveTypeItem = activeOrderTypeId == item.type_id
    // The balance counts as loaded only after loading has finished without an error.
    val balanceLoaded = !isBalanceLoading && balanceError == null
    // Keyed on onBuy and item, so the wrapper is rebuilt only when one of them changes.
    val onBuyClick = remember(onBuy, item) { ShopCatalogTabBuyLambda(onBuy, item) }
    ShopItemCard(
        item,
        ticketBalance,
        hasActiveOrderType,
        isActiveTypeItem,
        balanceLoaded,
        onBuyClick,
    )
}
