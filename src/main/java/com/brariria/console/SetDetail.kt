/*
 * Serializable record of an id, a name and a list of tracks; decoding requires all three fields.
 */
package com.brariria.console

import kotlinx.serialization.Serializable

@Serializable
data class SetDetail(
    val id: String,
    val name: String,
    val tracks: List<Track>,
)
