/*
 * Keeps a chat list pinned to its newest item, driven by (total, lastIndex, tailOffset) triples,
 * unless the user has scrolled up. If the last item is visible, the list scrolls by the part still
 * hidden. Otherwise it jumps to the last item only while a reply is streaming or being sent.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class ScrollToLatestCollector(
    private val listState: LazyListState,
    private val hasStreamingReply: Boolean,
    private val userScrolledUp: MutableState<Boolean>,
    private val isSending: State<Boolean>,
) : FlowCollector<Triple<Int, Int, Int>?> {
    override suspend fun emit(value: Triple<Int, Int, Int>?) {
       // Null emissions leave the list where it is.
       if (value != null && !userScrolledUp.value) {
            val (total, lastIndex, tailOffset) = value
            // Last item is visible: scroll by the part of it still hidden below the viewport.
            if (total > 0 && lastIndex == total - 1) {
                if (tailOffset > 0) listState.scrollBy(tailOffset.toFloat())
            } else if (total > 0) {
                val latestIndex = total - 1
                val behindLatest = lastIndex < latestIndex
                val replyInProgress = hasStreamingReply || isSending.value
                // With total 10 and lastIndex 7, this jumps to index 9 only while a reply is in
                // progress.
                if (behindLatest && replyInProgress) {
                    listState.scrollToItem(latestIndex)
                }
            }
        }
    }
}
