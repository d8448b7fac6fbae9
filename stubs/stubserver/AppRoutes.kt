/*
 * Stand-in for the app's backend, written from the app's own calls: static/app/version.json
 * (AppVersionDto, read by data/remote/AppVersionRepository.kt for the update check).
 */
package stubserver

/** The app's own version (BuildConfig.VERSION_CODE / VERSION_NAME), used when a call names none. */
const val APP_VERSION_CODE = 97
const val APP_VERSION_NAME = "1.12.11"

private val USER_AGENT_VERSION = Regex("""TaiAndroidApp/(\S+)""")

fun Router.addAppRoutes(state: State) {
    // Until a test publishes a version, the announced one is the caller's own (from the headers the
    // app sends on every call), so the app finds itself up to date.
    get("static/app/version.json", Access.PUBLIC) { call ->
        val version = state.publishedVersion ?: run {
            val code = call.header("X-TAI-Android-Version-Code")?.toIntOrNull() ?: APP_VERSION_CODE
            val name = call.header("User-Agent")?.let { USER_AGENT_VERSION.find(it)?.groupValues?.get(1) } ?: APP_VERSION_NAME
            AppVersion(code, name, "", apkPath(name))
        }
        linkedMapOf(
            "versionCode" to version.code,
            "versionName" to version.name,
            "apk_url" to version.apkUrl,
            "changelog" to version.changelog,
        )
    }
}

/** Where a version's APK would be published, relative to the base URL (the app resolves it so). */
fun apkPath(versionName: String): String = "static/app/tai-$versionName.apk"
