/*
 * Builds the per-index content of a lazy user list: each index resolves to a user shown as an
 * admin card whose four action callbacks are bound to that user.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.gallanor.tai.data.api.LabUserDto

/**
 * Only the card whose id equals busyUserId is marked updating, and a null busyUserId marks none.
 * Each action object is remembered per callback and user, so it is rebuilt only when either
 * changes.
 */
@Composable
internal fun UserListItem(
    items: List<LabUserDto>,
    busyUserId: Long?,
    onBan: (Long) -> Unit,
    onUnban: (Long) -> Unit,
    onGrantPro: (Long) -> Unit,
    onRevokePro: (Long) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val user = items[index]
    AdminUserCard(
        user = user,
        updating = busyUserId == user.id,
        onBan = remember(onBan, user) { UserBanAction(onBan, user) },
        onUnban = remember(onUnban, user) { UserUnbanAction(onUnban, user) },
        onGrantPro = remember(onGrantPro, user) { UserGrantProAction(onGrantPro, user) },
        onRevokePro = remember(onRevokePro, user) { UserRevokeProAction(onRevokePro, user) }
    )
}
