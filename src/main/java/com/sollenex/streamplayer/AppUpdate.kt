package com.sollenex.streamplayer

/**
 * Server-driven update notice: version, release notes, whether the update is mandatory,
 * the oldest still-supported version and a direct download link.
 */
data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val notes: String,
    val mandatory: Boolean,
    val minSupportedVersionCode: Int,
    val downloadUrl: String,
)
