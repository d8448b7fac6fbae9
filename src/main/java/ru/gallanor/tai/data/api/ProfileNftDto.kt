/*
 * Holds one profile NFT's model, numbering, supply, price, colour and background with rarity
 * percentages, and its listed, equipped and hidden flags.
 */
package ru.gallanor.tai.data.api

data class ProfileNftDto(
    val id: Int,
    val model_id: Int? = null,
    val model_name: String,
    val model_emoji: String,
    val serial_number: Int,
    val global_number: Int? = null,
    val total_supply: Int? = null,
    val minted_count: Int? = null,
    val price: Int? = null,
    val color: String?,
    val background: String?,
    val is_listed: Boolean = false,
    val is_equipped: Boolean = false,
    val is_hidden: Boolean = false,
    val color_rarity_percent: Double? = null,
    val background_rarity_percent: Double? = null,
    val minted_at: String? = null,
)
