/*
 * Draws a glass backdrop behind a composable, either as an AGSL lens effect over a shared
 * HazeState or as a flat clipped fill. TaiGlassBackdrop reads the glass style setting and passes
 * it through liquidGlassAllowed to pick a path. LiquidBackdrop33 compiles the shader once and
 * records the box size on each layout. It rebuilds the RenderEffect whenever size, density, layout
 * direction, shape or tint change, then applies it with freshHazeEffect. Until an effect exists,
 * or if building one fails, the box falls back to the tint drawn fully opaque.
 */
package ru.gallanor.tai.ui.components

import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import android.os.Build
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toSize
import dev.chrisbanes.haze.HazeState
import ru.gallanor.tai.AppSettings

/**
 * Becomes the shader's tint alpha, so mix() gives the tint a weight of 0.68 and the refracted
 * backdrop 0.32.
 */
internal const val TAI_GLASS_TINT_ALPHA = 0.68f

// AGSL lens: refracts the backdrop near the shape's edge, adds slight colour dispersion and a rim highlight.
internal const val TAI_LIQUID_GLASS_SHADER = """
uniform shader backdrop;
uniform float2 extent;
uniform float4 corners;
uniform float edgeWidth;
uniform float travel;
layout(color) uniform half4 tint;

float boundary(float2 p) {
    float radius = p.x < 0.0 ? (p.y < 0.0 ? corners.x : corners.w)
                            : (p.y < 0.0 ? corners.y : corners.z);
    float2 q = abs(p) - extent * 0.5 + radius;
    return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - radius;
}

half4 main(float2 coord) {
    float2 p = coord - extent * 0.5;
    float distance = boundary(p);
    float2 gradient = float2(boundary(p + float2(0.5, 0.0)) - boundary(p - float2(0.5, 0.0)),
                             boundary(p + float2(0.0, 0.5)) - boundary(p - float2(0.0, 0.5)));
    float2 normal = gradient / max(length(gradient), 0.001);
    float slope = 1.0 - smoothstep(0.0, edgeWidth, -distance);
    slope = min(slope, 0.96);
    float3 lensNormal = float3(normal * slope, sqrt(max(1.0 - slope * slope, 0.001)));
    float3 ray = refract(float3(0.0, 0.0, -1.0), lensNormal, 0.75188);
    float2 sampleCoord = clamp(coord + ray.xy * travel / max(-ray.z, 0.2),
                              float2(0.5), extent - float2(0.5));
    half4 scene = backdrop.eval(sampleCoord);
    if (slope > 0.08) {
        float2 dispersion = normal * slope * 0.8;
        scene.r = backdrop.eval(clamp(sampleCoord + dispersion, float2(0.5), extent - float2(0.5))).r;
        scene.b = backdrop.eval(clamp(sampleCoord - dispersion, float2(0.5), extent - float2(0.5))).b;
    }
    half3 colour = mix(scene.rgb, tint.rgb, tint.a);
    float rim = 1.0 - smoothstep(0.0, 1.4, abs(distance + 0.8));
    float light = dot(normal, normalize(float2(-0.65, -0.76)));
    colour = mix(colour, half3(light > 0.0 ? 1.0 : 0.0), rim * abs(light) * 0.12);
    return half4(colour, 1.0);
}
"""

@Composable
internal fun TaiGlassBackdrop(
    modifier: Modifier,
    shape: Shape,
    state: HazeState?,
    tint: Color,
) {
    // Only "liquid" can enable the shader. "material" gives surfaceContainer, and any other value
    // gives the opaque tint.
    val style = AppSettings.glassStyle.value
    // Folding state != null into effectsEnabled is what keeps state!! below from throwing.
    val liquidAllowed = liquidGlassAllowed(
        sdk = Build.VERSION.SDK_INT,
        effectsEnabled = style == "liquid" &&
            LocalVisualEffectsEnabled.current &&
            state != null,
        hardwareAccelerated = LocalView.current.isHardwareAccelerated,
    )
    if (liquidAllowed) {
        LiquidBackdrop33(modifier, shape, state!!, tint)
    } else {
        Box(modifier
            .clip(shape)
            .background(if (style == "material") MaterialTheme.colorScheme.surfaceContainer else tint.copy(alpha = 1f)))
    }
}

@Composable
private fun LiquidBackdrop33(
    modifier: Modifier,
    shape: Shape,
    state: HazeState,
    tint: Color,
) {
    val density = LocalDensity.current
    val direction = LocalLayoutDirection.current
    var size by remember { mutableStateOf(IntSize.Zero) }
    // Built once per composition with no keys. If construction throws, the warning is logged and
    // the effect stays null, so only the opaque tint is drawn.
    val shader = remember {
        runCatching { RuntimeShader(TAI_LIQUID_GLASS_SHADER) }
            .onFailure { Log.w("TaiGlass", "Optical shader unavailable; using matte material", it) }
            .getOrNull()
    }
    // The same RuntimeShader instance has its uniforms overwritten on every rebuild before a new
    // effect wraps it.
    val effect = remember(shader, size, density.density, direction, shape, tint) {
        // Size starts as IntSize.Zero, so the first frame draws the opaque tint until
        // onSizeChanged reports a real size.
        if (shader == null || size.width <= 0 || size.height <= 0) return@remember null
        runCatching {
            // Only Outline.Rounded exposes radii, and only the x radius of each corner is used.
            // Any other outline sends zeros, which gives square corners.
            val outline = shape.createOutline(size.toSize(), direction, density)
                as? Outline.Rounded
            val radii = outline?.roundRect
            shader.setFloatUniform("extent", size.width.toFloat(), size.height.toFloat())
            shader.setFloatUniform(
                "corners",
                radii?.topLeftCornerRadius?.x ?: 0f,
                radii?.topRightCornerRadius?.x ?: 0f,
                radii?.bottomRightCornerRadius?.x ?: 0f,
                radii?.bottomLeftCornerRadius?.x ?: 0f,
            )
            // Both values are scaled from dp. At density 2.5, edgeWidth is 25 px and travel is 30
            // px.
            shader.setFloatUniform("edgeWidth", 10f * density.density)
            shader.setFloatUniform("travel", 12f * density.density)
            shader.setColorUniform("tint", tint.copy(alpha = TAI_GLASS_TINT_ALPHA).toArgb())
            RenderEffect.createRuntimeShaderEffect(shader, "backdrop").asComposeRenderEffect()
        }.getOrNull()
    }
    // The haze effect and the opaque background are mutually exclusive, both keyed on whether the
    // effect was built.
    Box(
        modifier
            .clip(shape)
            .onSizeChanged { size = it }
            .graphicsLayer { renderEffect = effect }
            .then(if (effect != null) Modifier.freshHazeEffect(hazeState = state) else Modifier)
            .then(if (effect == null) Modifier.background(tint.copy(alpha = 1f)) else Modifier),
    )
}

/**
 * RuntimeShader needs API 33 (TIRAMISU). All three conditions must hold; for example, sdk 32
 * returns false even with effects and hardware acceleration on.
 */
internal fun liquidGlassAllowed(
    sdk: Int,
    effectsEnabled: Boolean,
    hardwareAccelerated: Boolean,
): Boolean = sdk >= Build.VERSION_CODES.TIRAMISU && effectsEnabled && hardwareAccelerated
