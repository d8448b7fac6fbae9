package ru.gallanor.tai.util

/** The account's T-ID as shown under its name: "T-ID 12345678", or "T-ID —" while it has none. */
fun formatTid(profileId: String?): String =
    "T-ID " + (profileId?.takeIf { it.isNotBlank() } ?: "—")
