/*
 * Renders one row of a lazy list of safety appeals through QueueDecisionCard. items checks the
 * scope and index change flags and skips the row when neither changed. Otherwise it builds a
 * per-row decision callback. The composer caches that callback and rebuilds it only when
 * onDecision or the appeal changes, so the card keeps the same lambda across recompositions.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ru.gallanor.tai.data.api.LabSafetyAppeal

class SafetyAppealItem(
    private val items: List<LabSafetyAppeal>,
    private val busyItem: String?,
    private val onDecision: (String, Long, String) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        items(scope, index, composer, changed)
    }

    fun items(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Dirty flags: bits 1-3 for the scope, bits 4-6 for the index
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            val appeal = items.get(index)
            composer.startReplaceGroup(-407885234)
            sourceInformation(composer, "CN(appeal)*483@24373L39,478@24026L405:AdminScreen.kt#2gqb4w")
            sourceInformationMarkerStart(composer, 1372326471, "CC(remember):AdminScreen.kt#9igjgp")
            // The non-short-circuit or makes both changed calls run, so each records its current
            // value. The callback is rebuilt if either value differs or nothing is cached yet.
            val invalid = composer.changed(onDecision) or composer.changed(appeal)
            var callback = composer.rememberedValue()
            if (invalid || callback === Composer.Empty) {
                // The callback binds the queue name "appeal" and this appeal's id. Example: id 7
                // with choice "denied" calls onDecision("appeal", 7, "denied").
                callback = { decision: String -> onDecision("appeal", appeal.id, decision) }
                composer.updateRememberedValue(callback)
            }
            sourceInformationMarkerEnd(composer)
            @Suppress("UNCHECKED_CAST")
            QueueDecisionCard("Персонаж ${appeal.character_id}", "Решение #${appeal.decision_id}"+"\n"+appeal.message.orEmpty(), listOf("accepted" to "Принять апелляцию", "denied" to "Отказать"), busyItem != null, callback as (String) -> Unit, composer, 384)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }
}
