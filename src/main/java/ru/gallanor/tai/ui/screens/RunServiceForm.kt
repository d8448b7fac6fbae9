package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.BalanceTransferRequest
import ru.gallanor.tai.data.api.P2PReportRequest
import ru.gallanor.tai.data.api.ReviewRewardRequest
import ru.gallanor.tai.data.api.TaiApi
import ru.gallanor.tai.data.api.UltraDuoLinkRequest

/**
 * Both wallet actions build the same request, and the action string picks the endpoint. Fields are
 * read before any API call. Any other action throws IllegalStateException through error().
 */
suspend fun runServiceForm(activeForm: ServiceForm, values: Map<String, String>, api: TaiApi): Map<String, String> =
    when (activeForm.action) {
        "duo_link" -> api.linkUltraDuo(UltraDuoLinkRequest(required(values, "identifier")))
        "wallet_rcoins", "wallet_tickets" -> BalanceTransferRequest(required(values, "recipient"), positiveInt(values, "amount"), idempotencyKey()).let { if (activeForm.action == "wallet_rcoins") api.transferRcoins(it) else api.transferTickets(it) }
        "wallet_review" -> api.submitReviewReward(ReviewRewardRequest(required(values, "text")))
        "p2p_report" -> api.reportP2p(P2PReportRequest(required(values, "reason")))
        else -> error("Неизвестное действие")
    }
