// Stand-in for the opt-in marker of the haze-materials library, which no registry here serves; the app's own
// dev/chrisbanes/haze/materials/HazeMaterials.kt is marked with it.
package dev.chrisbanes.haze.materials

@RequiresOptIn(message = "Experimental haze materials API", level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalHazeMaterialsApi
