/*
 * Wraps decideRevision as a three-argument function object; revision id, decision and nullable
 * comment pass through unchanged and in order.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.ui.viewmodels.AdminViewModel

internal class DecideRevisionFunction(
    private val viewModel: AdminViewModel,
) : (kotlin.Long, String, kotlin.String?) -> kotlin.Unit {
    override fun invoke(revisionId: Long, decision: String, comment: String?) =
        viewModel.decideRevision(revisionId, decision, comment)
}
