package ru.gallanor.tai.ui.viewmodels

/**
 * Compile-time constant, so it can be used in when branches and annotations.
 */
const val USER_CREATED_CATEGORY_ID: Int = -1
