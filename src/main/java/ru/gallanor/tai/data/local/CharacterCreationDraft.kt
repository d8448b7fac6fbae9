/*
 * Holds one in-progress character form and the wizard step it has reached.
 */
package ru.gallanor.tai.data.local

data class CharacterCreationDraft(
    val name: String = "",
    val prompt: String = "",
    val startMessage: String = "",
    val bannerUri: String? = null,
    val tagIds: List<Int> = emptyList(),
    val step: Int = 0
) {
    /**
     * True when any field is filled; blank text and an empty tag list count as empty.
     */
    fun hasContent(): Boolean =
        name.isNotBlank() || prompt.isNotBlank() || startMessage.isNotBlank() || !bannerUri.isNullOrBlank() || tagIds.isNotEmpty()
}
