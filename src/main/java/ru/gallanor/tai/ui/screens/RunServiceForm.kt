/*
 * Turns a submitted service form into one TaiApi request, chosen by the form's action string. The
 * private helpers check field values first and throw IllegalStateException with a user-facing
 * message. An unknown action throws too, so a bad form never reaches the API.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.BalanceTransferRequest
import ru.gallanor.tai.data.api.P2PReportRequest
import ru.gallanor.tai.data.api.ReviewRewardRequest
import ru.gallanor.tai.data.api.TaiApi
import ru.gallanor.tai.data.api.UltraDuoLinkRequest
import java.util.UUID

/**
 * Both wallet actions build the same BalanceTransferRequest, checking recipient before amount, and
 * differ only in the endpoint called. Each call makes a new key, so two submits with equal values
 * send different keys.
 */
internal suspend fun runServiceForm(activeForm: ServiceForm, values: Map<String, String>, api: TaiApi): Map<String, Any?> =
    when (activeForm.action) {
        "duo_link" -> api.linkUltraDuo(UltraDuoLinkRequest(required(values, "identifier")))
        "wallet_rcoins", "wallet_tickets" -> BalanceTransferRequest(required(values, "recipient"), positiveInt(values, "amount"), idempotencyKey()).let { if (activeForm.action == "wallet_rcoins") api.transferRcoins(it) else api.transferTickets(it) }
        "wallet_review" -> api.submitReviewReward(ReviewRewardRequest(required(values, "text")))
        "p2p_report" -> api.reportP2p(P2PReportRequest(required(values, "reason")))
        else -> error("Неизвестное действие")
    }

/** The field's trimmed value; a blank one stops the action. */
private fun required(values: Map<String, String>, key: String): String =
    values[key]?.trim()?.takeIf { it.isNotEmpty() } ?: error("Заполните все поля")

/**
 * A blank value fails in required first. Otherwise " 12 " gives 12, while "0", "-3", "1.5" or a
 * value too large for Int all fail.
 */
private fun positiveInt(values: Map<String, String>, key: String): Int =
    required(values, key).toIntOrNull()?.takeIf { it > 0 } ?: error("Укажите число больше нуля")

/**
 * A random UUID string, new on every call.
 */
private fun idempotencyKey(): String = UUID.randomUUID().toString()
