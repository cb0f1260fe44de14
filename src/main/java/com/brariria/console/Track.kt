/*
 * Serializable track metadata whose playability is derived from the status, with a small waveform
 * carried as base64 text and decoded only on request.
 */
package com.brariria.console

import kotlinx.serialization.Serializable

/** Метаданные трека. */
@Serializable
data class Track(
    val id: String, val title: String, val artist: String,
    val bpm: Double? = null, val key: String? = null, val durationMs: Long? = null,
    val status: String,                 // "uploading" — трек ещё нельзя проигрывать
    val miniWave: String? = null,       // base64
    val stemsStatus: String = "",
    val stemsRev: Int = 0,
) {
    /**
     * Only the exact value "uploading" blocks playback; any other status, including an empty one,
     * counts as playable.
     */
    val playable: Boolean get() = status != "uploading"
    /**
     * Yields null both when miniWave is absent and when it is malformed base64, since runCatching
     * turns the decoder's exception into null.
     */
    fun miniWaveBytes(): ByteArray? = miniWave?.let {
        runCatching { java.util.Base64.getDecoder().decode(it) }.getOrNull()
    }
}
