/*
 * Binds a user to an unban callback, invoking it with that user's id.
 */
package ru.gallanor.tai.ui.screens

import ru.gallanor.tai.data.api.LabUserDto

internal class UserUnbanAction(
    private val onUnban: (Long) -> Unit,
    private val user: LabUserDto
) : () -> Unit {
    override fun invoke() {
        onUnban(user.id)
    }
}
