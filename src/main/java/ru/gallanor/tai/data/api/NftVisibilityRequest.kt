/*
 * Holds a single Boolean, is_hidden, setting whether an NFT is hidden.
 */
package ru.gallanor.tai.data.api

data class NftVisibilityRequest(
    val is_hidden: Boolean
)
