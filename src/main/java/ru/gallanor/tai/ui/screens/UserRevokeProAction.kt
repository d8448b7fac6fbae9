/*
 * Binds a user to a revoke-pro callback, passing that user's id when invoked.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.LabUserDto

internal class UserRevokeProAction(
    private val onRevokePro: (Long) -> Unit,
    private val user: LabUserDto
) : () -> Unit {
    override fun invoke() {
        onRevokePro(user.id)
    }
}
