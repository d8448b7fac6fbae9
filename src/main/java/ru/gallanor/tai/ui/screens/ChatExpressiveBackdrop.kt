/*
 * Builds a seeded layout of five decorative figures and draws them behind its content area,
 * sliding each one in from its side. generateChatBackdropScene takes every choice from one Random,
 * so a given seed always yields the same shapes, colors, positions and timings.
 * ChatExpressiveBackdrop keeps a saveable seed, rebuilds the scene only when that seed changes,
 * and gives each figure its own Animatable. Each figure's progress drives both its horizontal
 * shift and its alpha, while the theme's container colors supply the tint.
 */
package ru.gallanor.tai.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.gallanor.tai.ui.screens.ChatBackdropSide.LEFT
import ru.gallanor.tai.ui.screens.ChatBackdropSide.RIGHT

private const val CHAT_BACKDROP_ENTRANCE_DURATION_MS = 760
val ChatBackdropEntranceEasing = CubicBezierEasing(0.2f, 0f, 0f, 1f)

fun generateChatBackdropScene(seed: Int): ChatBackdropScene {
    val random = Random(seed)
    // Every list and value below draws from the same random in a fixed order, so reordering any
    // draw changes every scene produced for a given seed.
    val shapes = listOf(
        ChatBackdropShape.SQUIRCLE,
        ChatBackdropShape.RING,
        ChatBackdropShape.PILL,
        ChatBackdropShape.SQUIRCLE,
        ChatBackdropShape.RING,
    ).shuffled(random)
    val roles = listOf(
        ChatBackdropColorRole.PRIMARY,
        ChatBackdropColorRole.SECONDARY,
        ChatBackdropColorRole.TERTIARY,
        ChatBackdropColorRole.PRIMARY,
        ChatBackdropColorRole.SECONDARY,
    ).shuffled(random)
    // Index i always uses yBands[i], which spreads the figures vertically, and this list must be
    // at least as long as shapes.
    val yBands = listOf(0.05f to 0.16f, 0.20f to 0.32f, 0.37f to 0.49f, 0.55f to 0.67f, 0.72f to 0.83f)
    // For example, if all five draws come out LEFT, the check below switches the last figure to
    // RIGHT.
    val sides = MutableList(shapes.size) { if (random.nextBoolean()) LEFT else RIGHT }
    // Make sure figures appear on both sides of the screen.
    if (sides.distinct().size == 1) sides[sides.lastIndex] = if (sides.first() == LEFT) RIGHT else LEFT
    val figures = shapes.mapIndexed { index, shape ->
        val side = sides[index]
        // Drawn for pills too, so the number of draws per figure does not depend on the shape.
        val base = random.nextFloatIn(132f, 194f)
        val size = when (shape) {
            // Pills are wide and flat, for example 200 by 80 dp, while squircles and rings stay
            // square.
            ChatBackdropShape.PILL -> random.nextFloatIn(178f, 232f) to random.nextFloatIn(66f, 92f)
            ChatBackdropShape.SQUIRCLE,
            ChatBackdropShape.RING,
            -> base to base
        }
        // Left figures start 6–24% of the width past the left edge, and right ones at 74–91% of
        // the width; delay is index*74 plus 0–41 ms, so index 3 waits 222–263 ms.
        ChatBackdropFigure(
            shape = shape,
            side = side,
            colorRole = roles[index],
            xFraction = if (side == LEFT) random.nextFloatIn(-0.24f, -0.06f) else random.nextFloatIn(0.74f, 0.91f),
            yFraction = random.nextFloatIn(yBands[index].first, yBands[index].second),
            widthDp = size.first,
            heightDp = size.second,
            strokeDp = random.nextFloatIn(19f, 29f),
            rotationDegrees = random.nextFloatIn(-34f, 34f),
            emphasis = random.nextFloatIn(0.82f, 1.04f),
            delayMillis = index * 74L + random.nextInt(0, 42),
        )
    }
    return ChatBackdropScene(seed, figures)
}

@Composable
fun ChatExpressiveBackdrop(
    modifier: Modifier = Modifier,
    sceneSeed: Int? = null,
    animateEntrance: Boolean = true,
) {
    // Survives recreation through rememberSaveable, but an explicit sceneSeed takes precedence.
    val savedSeed = rememberSaveable { Random.nextInt() }
    val seed = sceneSeed ?: savedSeed
    val scene = remember(seed) { generateChatBackdropScene(seed) }
    // New Animatables start at 0 or 1 to match the effect below, so the first frame shows no flash
    // of finished figures.
    val progress = remember(scene.seed, animateEntrance) {
        scene.figures.map { Animatable(if (animateEntrance) 0f else 1f) }
    }
    LaunchedEffect(scene.seed, animateEntrance) {
        if (animateEntrance) {
            progress.forEach { it.snapTo(0f) }
            scene.figures.forEachIndexed { index, figure ->
                launch {
                    // Each figure waits in its own child coroutine, so the delays overlap instead
                    // of queuing, and cancelling the effect cancels them all.
                    delay(figure.delayMillis)
                    progress[index].animateTo(
                        targetValue = 1f,
                        animationSpec = tween(
                            durationMillis = CHAT_BACKDROP_ENTRANCE_DURATION_MS,
                            easing = ChatBackdropEntranceEasing,
                        ),
                    )
                }
            }
        } else {
            progress.forEach { it.snapTo(1f) }
        }
    }
    val palette = MaterialTheme.colorScheme
    // Backgrounds with luminance below 0.5 count as dark, which raises the base tint alpha from
    // 0.50 to 0.60.
    val darkTheme = palette.background.luminance() < 0.5f
    val density = LocalDensity.current
    BoxWithConstraints(modifier.clipToBounds()) {
        val horizontalScale = if (maxWidth >= 600.dp) 1.35f else 1f
        val verticalScale = if (maxHeight < 600.dp) 0.82f else 1f
        // On a 400 dp wide screen a hidden figure is pushed 196 + 232 = 428 dp outward.
        val parkingPx = with(density) { 196.dp.toPx() } + with(density) { maxWidth.toPx() } * 0.58f
        scene.figures.forEachIndexed { index, figure ->
            val revealProgress = progress[index]
            // Dark theme with emphasis 1.04 gives alpha 0.624, and light theme with emphasis 0.82
            // gives 0.41, both inside the 0.38–0.64 clamp.
            val tint = figure.colorRole.resolve(palette)
                .copy(alpha = ((if (darkTheme) 0.60f else 0.50f) * figure.emphasis).coerceIn(0.38f, 0.64f))
            val enterDirection = if (figure.side == LEFT) -1f else 1f
            val baseModifier = Modifier
                .offset(x = maxWidth * figure.xFraction, y = maxHeight * figure.yFraction)
                .graphicsLayer {
                    // Reading the value inside the graphicsLayer block means each frame only
                    // updates the layer instead of recomposing the figures.
                    val value = revealProgress.value
                    // At value 0 a left figure sits parkingPx further left and a right one further
                    // right; at value 1 it rests at its offset.
                    translationX = parkingPx * enterDirection * (1f - value)
                    alpha = value
                }
                .size(width = figure.widthDp.dp * horizontalScale, height = figure.heightDp.dp * verticalScale)
                .rotate(figure.rotationDegrees)
            when (figure.shape) {
                ChatBackdropShape.PILL -> Box(baseModifier.clip(CircleShape).background(tint))
                ChatBackdropShape.SQUIRCLE -> Box(
                    baseModifier.clip(MaterialTheme.shapes.extraLarge).background(tint),
                )

                // The ring stroke scales with horizontalScale only, even though the ring height
                // uses verticalScale.
                ChatBackdropShape.RING -> Box(baseModifier.border(figure.strokeDp.dp * horizontalScale, tint, CircleShape))
            }
        }
    }
}

/**
 * Maps each role to the container variant of its color, never to the base primary, secondary or
 * tertiary.
 */
private fun ChatBackdropColorRole.resolve(colors: ColorScheme): Color = when (this) {
    ChatBackdropColorRole.PRIMARY -> colors.primaryContainer
    ChatBackdropColorRole.SECONDARY -> colors.secondaryContainer
    ChatBackdropColorRole.TERTIARY -> colors.tertiaryContainer
}

/**
 * The result is uniform in [from, until), because nextFloat returns values in [0, 1).
 */
private fun Random.nextFloatIn(from: Float, until: Float): Float = from + nextFloat() * (until - from)
