/*
 * Describes an app release with its numeric and display versions, APK download URL and changelog.
 */
package ru.gallanor.tai.data.api

data class AppVersionDto(
    val versionCode: Int,
    val versionName: String,
    val apk_url: String,
    val changelog: String
)
