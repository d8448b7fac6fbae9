/*
 * Draws one lazy-list entry by giving the item at the index, the busy flag and five bound actions
 * to OwnCharacterRowCard. Each action is kept in the composer's remembered slots and rebuilt only
 * when its callback or the item changes, and the body may be skipped from the change flags.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

class OwnCharactersItemContent(
    private val items: List<OwnCharacterItem>,
    private val busy: Boolean,
    private val onStartChat: Function1<String, Unit>,
    private val onAvatarClick: Function1<String, Unit>,
    private val onEdit: Function1<Map<String, Any?>, Unit>,
    private val onPublish: Function2<String, String, Unit>,
    private val onDelete: Function2<String, String, Unit>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // Skip recomposition when neither the scope nor the index changed
        var dirty = changed
        // When both of these bits are clear, the composer compares the scope itself; 4 marks it
        // changed and 2 unchanged, and index works the same way in the 0x30 bits.
        if (changed and 6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // For example, changed = 128 with scope and index unchanged gives dirty = 146, so the
        // first argument is false and the composer may skip.
        if (!composer.shouldExecute(dirty and 0x93 != 146, dirty and 1)) {
            composer.skipToGroupEnd()
            return
        }
        val item = items[index]
        // This group is opened only after the skip check, so the early return leaves no group to
        // close.
        composer.startReplaceGroup(-1873314944)
        // Each call reads and writes remembered slots in turn, so these five calls must keep their
        // order.
        val startChat = rememberAction(composer, onStartChat, item) { OwnCharacterStartChatAction(onStartChat, item) }
        val avatarClick = rememberAction(composer, onAvatarClick, item) { OwnCharacterAvatarClickAction(onAvatarClick, item) }
        val edit = rememberAction(composer, onEdit, item) { OwnCharacterEditAction(onEdit, item) }
        val publish = rememberAction(composer, onPublish, item) { OwnCharacterPublishAction(onPublish, item) }
        val delete = rememberAction(composer, onDelete, item) { OwnCharacterDeleteAction(onDelete, item) }
        OwnCharacterRowCard(
            item,
            busy,
            startChat,
            avatarClick,
            edit,
            publish,
            delete,
            composer,
            0
        )
        composer.endReplaceGroup()
    }

    // Reuses the remembered action unless the callback or the item changed
    private fun rememberAction(
        composer: Composer,
        callback: Any,
        item: OwnCharacterItem,
        create: () -> Function0<Unit>
    ): Function0<Unit> {
        // The non-short-circuit or makes both checks run every time, because each one consumes its
        // own slot.
        val invalid = composer.changed(callback) or composer.changedInstance(item)
        val cached = composer.rememberedValue()
        if (!invalid && cached !== Composer.Empty) {
            @Suppress("UNCHECKED_CAST")
            return cached as Function0<Unit>
        }
        val action = create()
        composer.updateRememberedValue(action)
        return action
    }
}
