/*
 * Gives Coil one app-wide image loader, built on first request, that shares the OkHttp client from
 * RetrofitClient, bounds the memory and disk caches, and clears the memory cache on low memory.
 */
package ru.gallanor.tai

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import ru.gallanor.tai.data.api.RetrofitClient

class TaiApplication : Application(), ImageLoaderFactory {
    private val imageLoader: Lazy<ImageLoader> = lazy {
        // Takes a tenth of the maximum heap, capped at 12 MiB: a 256 MiB heap gives 25.6 MiB, so
        // 12 MiB is used.
        val maxMemoryCacheSize = (Runtime.getRuntime().maxMemory() / 10)
            .coerceAtMost(12L * 1024 * 1024)
            .toInt()

        ImageLoader.Builder(this)
            .okHttpClient(RetrofitClient.getOkHttpClient())
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizeBytes(maxMemoryCacheSize)
                    .weakReferencesEnabled(false)
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizeBytes(64L * 1024 * 1024)
                    .build()
            }
            .bitmapFactoryMaxParallelism(2)
            .build()
    }

    override fun newImageLoader(): ImageLoader = imageLoader.value

    override fun onLowMemory() {
        super.onLowMemory()
        // Checking first stops a low-memory callback from building the loader just to clear it.
        if (imageLoader.isInitialized()) {
            imageLoader.value.memoryCache?.clear()
        }
    }
}
