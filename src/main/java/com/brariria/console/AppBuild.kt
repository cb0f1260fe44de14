/*
 * Serializable record of one app build's version, checksum, size, file and optional notes.
 */
package com.brariria.console

import kotlinx.serialization.Serializable

@Serializable
data class AppBuild(
    val versionCode: Long,
    val versionName: String,
    val sha256: String,
    val sizeBytes: Long,
    val file: String,
    val notes: String = ""
) {
    /**
     * Recomputed on each read; true only for a positive size with file and sha256 matching their
     * patterns.
     */
    val valid: Boolean
        get() = BUILD_FILE.matches(file) && sizeBytes > 0 && SHA256_HEX.matches(sha256)
}
