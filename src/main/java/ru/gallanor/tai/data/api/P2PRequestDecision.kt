/*
 * Request that accepts a P2P request when accept is true and declines it when false.
 */
package ru.gallanor.tai.data.api

/**
 * Unless set, surface is "android".
 */
data class P2PRequestDecision(
    val accept: Boolean,
    val surface: String = "android",
)
