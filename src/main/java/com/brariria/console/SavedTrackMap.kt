/*
 * Serializable pairing of a TrackMap with an optional etag, which decodes to null when the field
 * is missing.
 */
package com.brariria.console

import kotlinx.serialization.Serializable

@Serializable
data class SavedTrackMap(
    val map: TrackMap,
    val etag: String? = null,
)
