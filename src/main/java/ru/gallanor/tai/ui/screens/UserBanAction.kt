/*
 * Binds a user to a ban callback, invoking it with that user's id.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.LabUserDto

internal class UserBanAction(
    private val onBan: (Long) -> Unit,
    private val user: LabUserDto
) : () -> Unit {
    override fun invoke() {
        onBan(user.id)
    }
}
