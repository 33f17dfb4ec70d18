package com.mad.app.update

import com.squareup.moshi.JsonClass

/**
 * Update manifest parsed from JSON.
 */
@JsonClass(generateAdapter = true)
data class UpdateManifest(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val apkUrl: String,
    val apkSizeBytes: Long,
    val apkSha256: String,
    val minSupportedVersionCode: Int,
    val forceUpdate: Boolean,
    val releaseNotes: String,
    val releaseDate: String,
)
