package com.beldara.lm.data.remote.dto

/**
 * The server's latest release: force asks for a dialog that cannot be put off; apkUrl may be
 * relative to the server's address.
 */
data class ReleaseInfo(
    val versionCode: Long,
    val versionName: String?,
    val releaseNotes: String?,
    val force: Boolean,
    val apkUrl: String,
)
