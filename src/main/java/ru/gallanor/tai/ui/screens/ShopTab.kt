/*
 * Selects between the catalog tab and the orders tab of the shop screen.
 */
package ru.gallanor.tai.ui.screens

internal enum class ShopTab { CATALOG, ORDERS }
