package com.brariria.console

import kotlinx.serialization.Serializable

/** Beatgrid (bpm + first beat + optional bar length). */
@Serializable
data class BeatGrid(
    val bpm: Double,
    val firstBeatMs: Double,
    val beatsPerBar: Int? = null,
)
