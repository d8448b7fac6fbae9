/*
 * Renders one row of a lazy list of moderation items: for a given index it reads that element of
 * items and passes it, a busy flag and onDecision to ModerationCard. invoke simply forwards to
 * items. That method first folds the scope and index change flags into dirty. The composer can
 * then skip the row and keep its previous output when nothing the row depends on has changed.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ru.gallanor.tai.data.api.LabModerationItem

class ModerationItemContent(
    private val items: List<LabModerationItem>,
    private val busyRevisionId: Long?,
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
        it: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Dirty flags: bits 1-3 for the scope, bits 4-6 for the index
        var dirty = changed
        // When the caller left the scope bits unset (changed and 6 is 0), the composer is asked
        // directly: 4 means the scope changed, 2 means it is the same. The index bits follow the
        // same rule with 32 and 16. Example: changed 0 with unchanged scope and index gives dirty
        // 2 | 16 = 18.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(it)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body runs unless dirty masked with 0x93 equals exactly 146, meaning scope same,
        // index same, bit 0x80 set and bit 1 clear. With dirty 18 the masked value is 18, so it
        // runs.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            val item = items.get(index)
            composer.startReplaceGroup(47367269)
            sourceInformation(composer, "CN(item)*383@18510L56:AdminScreen.kt#2gqb4w")
            // busyRevisionId is reduced to a Boolean: true when it is non-null.
            ModerationCard(item, busyRevisionId != null, onDecision, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }
}
