/*
 * Screen model built from RecentCharacterDto with fallbacks already applied to its text.
 */
package ru.gallanor.tai.ui.viewmodels

data class RecentCharacterUi(
    val id: String,
    val name: String,
    val description: String,
    val bannerId: String?,
    val category: String
)
