/*
 * Turns a container color into a Haze style: a translucent tint of that color over a 24 dp blur,
 * with the color itself as the background. The five public presets differ only in their alpha
 * pair, which rises from ultraThin to ultraThick. Each preset is composable so that its default
 * can read the theme's surface color. All of them call the private builder, which picks one alpha
 * of the pair by the color's luminance, and each preset gives dark colors the higher alpha.
 */
package dev.chrisbanes.haze.materials

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint

object HazeMaterials {

    @ExperimentalHazeMaterialsApi
    @Composable
    fun ultraThin(
        containerColor: Color = MaterialTheme.colorScheme.surface,
    ) = hazeMaterial(
        containerColor = containerColor,
        lightAlpha = 0.35f,
        darkAlpha = 0.55f,
    )

    @ExperimentalHazeMaterialsApi
    @Composable
    fun thin(
        containerColor: Color = MaterialTheme.colorScheme.surface,
    ) = hazeMaterial(
        containerColor = containerColor,
        lightAlpha = 0.60f,
        darkAlpha = 0.65f,
    )

    @ExperimentalHazeMaterialsApi
    @Composable
    fun regular(
        containerColor: Color = MaterialTheme.colorScheme.surface,
    ) = hazeMaterial(
        containerColor = containerColor,
        lightAlpha = 0.73f,
        darkAlpha = 0.80f,
    )

    @ExperimentalHazeMaterialsApi
    @Composable
    fun thick(
        containerColor: Color = MaterialTheme.colorScheme.surface,
    ) = hazeMaterial(
        containerColor = containerColor,
        lightAlpha = 0.83f,
        darkAlpha = 0.90f,
    )

    @ExperimentalHazeMaterialsApi
    @Composable
    fun ultraThick(
        containerColor: Color = MaterialTheme.colorScheme.surface,
    ) = hazeMaterial(
        containerColor = containerColor,
        lightAlpha = 0.92f,
        darkAlpha = 0.97f,
    )

    private fun hazeMaterial(
        containerColor: Color,
        lightAlpha: Float,
        darkAlpha: Float,
    ): HazeStyle {
        // A luminance of 0.5 or more counts as light. For regular, a white container (luminance
        // 1.0) gets a tint with alpha 0.73, and a black one (luminance 0.0) gets alpha 0.80.
        return HazeStyle(
            backgroundColor = containerColor,
            tint = HazeTint(
                containerColor.copy(
                    alpha = if (containerColor.luminance() >= 0.5f) lightAlpha else darkAlpha
                ),
            ),
            blurRadius = 24.dp,
        )
    }
}
