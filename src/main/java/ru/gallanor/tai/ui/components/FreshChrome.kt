/*
 * Supplies the app's "fresh" glass look and the composition locals it reads. Normalizers turn
 * stored style strings into known constants, and effectiveBottomNavigationStyle honors the capsule
 * navigation only under the fresh interface style. freshHazeEffect blurs content using an explicit
 * HazeState or the one in LocalAppHazeState. FreshGlassBox stacks a shadow, a clip, that blur and
 * a translucent tint. TaiSnackbarHost wraps snackbars in FreshGlassBox when LocalInterfaceStyle is
 * fresh and lifts them above the system bars, the keyboard and LocalBottomNavigationInset.
 */
package ru.gallanor.tai.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import dev.chrisbanes.haze.HazeEffectScope
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeEffect
import dev.chrisbanes.haze.materials.HazeMaterials

private const val FRESH_GLASS_TINT_ALPHA = 0.18f

val FreshGlassShadowElevation: Dp = 6.dp

const val INTERFACE_STYLE_CLASSIC = "classic"
const val INTERFACE_STYLE_FRESH = "fresh"

/**
 * The stored value for capsule is "expressive"; any other stored value means monolith.
 */
const val BOTTOM_NAVIGATION_MONOLITH = "classic"
const val BOTTOM_NAVIGATION_CAPSULE = "expressive"

val LocalAppHazeState = staticCompositionLocalOf<HazeState?> { null }
val LocalBottomNavigationInset = staticCompositionLocalOf { 0.dp }
val LocalInterfaceStyle = staticCompositionLocalOf { INTERFACE_STYLE_CLASSIC }

/**
 * Only an exact match counts, so null, "Fresh" or an unknown string all become "classic".
 */
fun normalizeInterfaceStyle(style: String?): String =
    when (style) {
        INTERFACE_STYLE_FRESH -> INTERFACE_STYLE_FRESH
        else -> INTERFACE_STYLE_CLASSIC
    }

fun normalizeBottomNavigationStyle(style: String?): String =
    when (style) {
        BOTTOM_NAVIGATION_CAPSULE -> BOTTOM_NAVIGATION_CAPSULE
        else -> BOTTOM_NAVIGATION_MONOLITH
    }

/**
 * The stored navigation choice is kept only under the fresh style; for example ("classic",
 * "expressive") yields monolith.
 */
fun effectiveBottomNavigationStyle(
    interfaceStyle: String,
    storedBottomNavigationStyle: String,
): String =
    if (normalizeInterfaceStyle(interfaceStyle) == INTERFACE_STYLE_FRESH) {
        normalizeBottomNavigationStyle(storedBottomNavigationStyle)
    } else {
        BOTTOM_NAVIGATION_MONOLITH
    }

@Composable
fun Modifier.freshHazeEffect(
    hazeAlpha: Float = 1f,
    hazeState: HazeState? = null,
): Modifier {
    val effectiveHazeState = hazeState ?: LocalAppHazeState.current
    // Out-of-range input is clamped, so 1.5 becomes 1 and -0.2 becomes 0, which then skips the
    // effect below.
    val alpha = hazeAlpha.coerceIn(0f, 1f)

    // No haze source or a practically invisible haze: leave the modifier untouched.
    if (effectiveHazeState == null || alpha <= 0.01f) return this

    val style = HazeMaterials.ultraThin()
    // remember(alpha) returns the same lambda across recompositions while alpha is unchanged, so
    // hazeEffect gets a stable block.
    val block: HazeEffectScope.() -> Unit =
        remember(alpha) {
            {
                this.alpha = alpha
                blurEnabled = true
            }
        }
    return hazeEffect(state = effectiveHazeState, style = style, block = block)
}

@Composable
fun freshGlassContainerColor(tintAlpha: Float = FRESH_GLASS_TINT_ALPHA): Color =
    MaterialTheme.colorScheme.surfaceContainerHigh
        .copy(alpha = tintAlpha.coerceIn(0f, 1f))

@Composable
fun FreshGlassBox(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(28.dp),
    tintAlpha: Float = FRESH_GLASS_TINT_ALPHA,
    shadowElevation: Dp = FreshGlassShadowElevation,
    contentAlignment: Alignment = Alignment.TopStart,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier =
            modifier
                .shadow(
                    elevation = shadowElevation,
                    shape = shape,
                    clip = false,
                ).clip(shape)
                .freshHazeEffect()
                .background(freshGlassContainerColor(tintAlpha)),
        contentAlignment = contentAlignment,
    ) {
        // The tint is a translucent surfaceContainerHigh, so content is given onSurface as its
        // default color.
        CompositionLocalProvider(
            LocalContentColor provides MaterialTheme.colorScheme.onSurface,
        ) {
            content()
        }
    }
}

@Composable
fun TaiSnackbarHost(
    hostState: SnackbarHostState,
    modifier: Modifier = Modifier,
    extraBottomPadding: Dp = 8.dp,
    snackbar: @Composable (SnackbarData) -> Unit = { data ->
        if (LocalInterfaceStyle.current == INTERFACE_STYLE_FRESH) {
            FreshGlassBox(
                modifier = Modifier.widthIn(max = 560.dp),
                shape = RoundedCornerShape(24.dp),
            ) {
                // A transparent container lets the glass tint and blur show through in place of
                // the snackbar's own fill.
                Snackbar(
                    snackbarData = data,
                    containerColor = Color.Transparent,
                )
            }
        } else {
            Snackbar(snackbarData = data)
        }
    },
) {
    // The paddings add up. With an 80.dp navigation inset and the default 8.dp, the snackbar sits
    // 88.dp above the system bar and keyboard padding, and zIndex(10f) draws it over its siblings.
    SnackbarHost(
        hostState = hostState,
        modifier =
            modifier
                .navigationBarsPadding()
                .imePadding()
                .padding(bottom = LocalBottomNavigationInset.current + extraBottomPadding)
                .zIndex(10f),
        snackbar = snackbar,
    )
}
