/*
 * Stand-in for the app's backend, written from the app's own calls: the shop and the subscriptions —
 * api/v2/shop/catalog (ShopCatalogResponse), api/v2/shop/orders (OrderHistoryResponse; POST makes a
 * CreateOrderResponse), api/v2/shop/rcoins/order, api/v2/subscriptions/plans (SubscriptionPlansResponse),
 * api/v2/subscriptions/pay (SubscriptionPayResponse) and api/v2/subscriptions/trial. Payment pages are a
 * stand-in too: a link is issued and nothing is ever paid by itself; only tickets settle an order here.
 */
package stubserver

import java.time.temporal.ChronoUnit

/**
 * Registers the shop and subscription routes after seedShop has appended the catalog items and
 * plan prices to the shared State, so running it twice on one State lists every item twice. An
 * order is looked up by type_id, then checked against maxQuantity and the description rule; paying
 * with tickets deducts ticketCost × quantity and records a "paid" order, while the link method
 * records a "pending_payment" order priced price × quantity and returns a pay URL. No route in
 * this file ever marks those orders paid, and subscription pay only returns a link and price
 * without changing the plan. Order ids and subscription payment ids draw from the same
 * nextPaymentId counter, and orders are listed newest first.
 */
fun Router.addShopRoutes(state: State) {
    seedShop(state)

    get("api/v2/shop/catalog") { _ ->
        linkedMapOf(
            "status" to "ok",
            "categories" to state.shopItems.mapNotNull { it.category }.distinct(),
            "items" to state.shopItems.map(::shopItemDto),
        )
    }

    get("api/v2/shop/orders") { call ->
        linkedMapOf("status" to "ok", "orders" to call.user.orders.asReversed().map(::orderDto))
    }

    // Tickets are charged at once and settle the order; "yoomoney" issues a payment link and leaves it unpaid.
    post("api/v2/shop/orders") { call ->
        val account = call.user
        val item = state.shopItems.firstOrNull { it.typeId == call.requireString("type_id") }
            ?: throw apiError(404, "item_not_found", "Item not found")
        val quantity = call.long("quantity")?.toInt() ?: 1
        if (quantity !in 1..item.maxQuantity) throw invalid("quantity")
        val description = call.string("description")?.trim()?.ifEmpty { null }
        if (item.requiresDescription && description == null) {
            throw apiError(400, "description_required", "Description required for this item")
        }
        val text = item.name + (description?.let { " — $it" } ?: "")
        when (call.requireString("payment_method")) {
            "tickets" -> {
                val cost = (item.ticketCost ?: throw apiError(400, "tickets_not_accepted", "This item cannot be bought with tickets")) * quantity
                if (account.tickets < cost) throw apiError(400, "insufficient_tickets", "Failed to charge tickets")
                account.tickets -= cost
                val order = state.newOrder(account, text, item.typeId, null, quantity, "tickets", "paid")
                orderResponse(order, payUrl = null, newTicketBalance = account.tickets)
            }
            "yoomoney" -> {
                val price = (item.price ?: throw apiError(400, "yoomoney_not_accepted", "This item cannot be bought via YooMoney")) * quantity
                val order = state.newOrder(account, text, item.typeId, price, quantity, "yoomoney", "pending_payment")
                orderResponse(order, payUrl = payUrl("order", order.id), newTicketBalance = null)
            }
            else -> throw apiError(422, "invalid_payment_method", "Invalid payment_method")
        }
    }

    // One rouble buys one RC; the order waits for its payment like any link order.
    post("api/v2/shop/rcoins/order") { call ->
        val amount = call.long("amount")?.toInt()?.takeIf { it in 300..10000 } ?: throw invalid("amount")
        val order = state.newOrder(call.user, "$amount RC", "rcoins", amount, 1, "yoomoney", "pending_payment")
        orderResponse(order, payUrl = payUrl("order", order.id), newTicketBalance = null)
    }

    get("api/v2/subscriptions/plans") { call ->
        val account = call.user
        linkedMapOf(
            "status" to "ok",
            "plans" to state.subscriptionPlans.mapValues { (_, prices) ->
                prices.map { (months, price) -> linkedMapOf("months" to months, "price" to price) }
            },
            "is_pro" to account.isPro,
            "is_ultra" to account.isUltra,
            "trial_available" to trialAvailable(account),
            "is_ultra_duo" to (account.isUltra && account.ultraDuo),
            "features" to SUBSCRIPTION_FEATURES.map { (id, cells) ->
                linkedMapOf(
                    "id" to id, "title" to cells[0], "free" to cells[1], "pro" to cells[2],
                    "ultra" to cells[3], "ultra_duo" to cells[4],
                )
            },
        )
    }

    post("api/v2/subscriptions/pay") { call ->
        val subType = call.requireString("sub_type")
        val months = call.long("months")?.toInt() ?: throw invalid("months")
        val price = state.subscriptionPlans[subType]?.get(months)
            ?: throw apiError(400, "invalid_plan", "Invalid sub_type/months combination")
        linkedMapOf(
            "status" to "ok",
            "pay_url" to payUrl("subscription", "$subType-$months-${state.nextPaymentId++}"),
            "sub_type" to subType,
            "months" to months,
            "price" to price,
        )
    }

    // Once per account, and never over a running PRO or ULTRA.
    post("api/v2/subscriptions/trial") { call ->
        val account = call.user
        if (!trialAvailable(account)) {
            throw apiError(400, "trial_unavailable", "Trial already used or you already have PRO")
        }
        account.trialUsed = true
        account.proUntil = state.now().plus(state.trialDays, ChronoUnit.DAYS)
        linkedMapOf("status" to "ok", "pro_expires_at" to iso(account.proUntil!!))
    }
}

private fun trialAvailable(account: Account) = !account.trialUsed && !account.isPro && !account.isUltra

/** The stand-in payment page: a link that nothing behind it ever pays. */
private fun payUrl(kind: String, id: String) = "https://pay.example/$kind/$id"

private fun State.newOrder(
    account: Account, description: String, type: String, price: Int?, quantity: Int, paymentMethod: String, status: String,
): ShopOrder = ShopOrder("ORD-${nextPaymentId++}", description, type, price, quantity, paymentMethod, status, now())
    .also { account.orders += it }

private fun orderResponse(order: ShopOrder, payUrl: String?, newTicketBalance: Int?) = linkedMapOf(
    "status" to "ok",
    "order_id" to order.id,
    "payment_method" to order.paymentMethod,
    "price" to order.price,
    "pay_url" to payUrl,
    "new_ticket_balance" to newTicketBalance,
)

private fun shopItemDto(item: ShopItem) = linkedMapOf(
    "type_id" to item.typeId,
    "name" to item.name,
    "shop_category" to item.category,
    "requires_description" to item.requiresDescription,
    "price" to item.price,
    "price_original" to (item.priceOriginal ?: item.price),
    "discount_percent" to item.priceOriginal?.let { original -> item.price?.let { 100 - it * 100 / original } },
    "ticket_cost" to item.ticketCost,
    "max_quantity" to item.maxQuantity,
)

private fun orderDto(order: ShopOrder) = linkedMapOf(
    "order_id" to order.id,
    "description" to order.description,
    "order_type" to order.type,
    "price" to order.price,
    "quantity" to order.quantity,
    "status" to order.status,
    "timestamp" to iso(order.at),
)

/** The feature table: id to (title, free, PRO, ULTRA, ULTRA Duo), the limits as Account counts them. */
private val SUBSCRIPTION_FEATURES = linkedMapOf(
    "messages" to listOf("Сообщений в день", "${Account.FREE_DAILY_LIMIT}", "${Account.PRO_DAILY_LIMIT}", "Без лимита", "Без лимита"),
    "images" to listOf("Картинки в чате", "—", "—", "Да", "Да"),
    "voice" to listOf("Озвучка постов", "—", "—", "Да", "Да"),
    "accounts" to listOf("Аккаунтов", "1", "1", "1", "2"),
)

/** What a fresh server sells: items by category, and the subscription prices (months to roubles). */
fun seedShop(state: State) {
    state.shopItems += listOf(
        ShopItem("avatar_frame", "Рамка аватара", "Оформление", price = 99, ticketCost = 3, maxQuantity = 1),
        ShopItem("character_slot", "Слот для персонажа", "Персонажи", price = 149, priceOriginal = 199, ticketCost = 5, maxQuantity = 5),
        ShopItem("custom_character", "Персонаж на заказ", "Персонажи", requiresDescription = true, price = 490, maxQuantity = 1),
        ShopItem("requests_pack", "Пакет из 20 запросов", "Запросы", ticketCost = 2, maxQuantity = 10),
    )
    state.subscriptionPlans["pro"] = linkedMapOf(1 to 199, 3 to 549, 12 to 1990)
    state.subscriptionPlans["ultra"] = linkedMapOf(1 to 499, 3 to 1390, 12 to 4990)
    state.subscriptionPlans["ultra_duo"] = linkedMapOf(1 to 749, 3 to 2090, 12 to 7490)
}
