package ru.gallanor.tai.data.api

/**
 * Property names are the JSON keys Gson reads, so keep them unchanged.
 */
data class ShopCatalogResponse(
    val status: String,
    val categories: List<String>,
    val items: List<ShopItemDto>,
)
