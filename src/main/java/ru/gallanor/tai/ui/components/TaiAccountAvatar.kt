package ru.gallanor.tai.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** The account's round avatar: its picture, or the name's initial when there is none. */
@Composable
fun TaiAccountAvatar(name: String, avatarUrl: String?) {
    CharacterArtwork(
        characterId = "",
        name = name,
        imageUrl = resolveDrawerAvatarUrl(avatarUrl),
        modifier = Modifier.size(88.dp).clip(CircleShape),
    )
}
