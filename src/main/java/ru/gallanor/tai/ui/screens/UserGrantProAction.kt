/*
 * Binds a user to a grant-pro callback, passing that user's id when invoked.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.LabUserDto

internal class UserGrantProAction(
    private val onGrantPro: (Long) -> Unit,
    private val user: LabUserDto
) : () -> Unit {
    override fun invoke() {
        onGrantPro(user.id)
    }
}
