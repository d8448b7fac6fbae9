/*
 * Names the model to use when requesting image generation.
 */
package ru.gallanor.tai.data.api

data class GenerateImageRequest(
    val model: String
)
