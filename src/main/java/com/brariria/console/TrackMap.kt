package com.brariria.console

import kotlinx.serialization.Serializable

/**
 * Contract v1 of the track analysis JSON, one entry per bar in each vector.
 * [valid] enforces the shape contract.
 */
@Serializable
data class TrackMap(
    val version: Int,
    val bpm: Double,
    val firstBeatMs: Double,
    val bars: Int,
    val drums: List<Int>,
    val bass: List<Int>,
    val other: List<Int>,
    val vocals: List<Int>,
    val energy: List<Int>,
    val section: List<Int>,
    val phrase: List<Int>,
    /**
     * One 0/1 flag per stem (drums, bass, other, vocals) & bar marking bleed.
     * Null when absent, read as "no bleed".
     */
    val bleed: StemBleed? = null,
    /**
     * Time signature: beats per bar. Null or out-of-range values are read as 4 by [meter].
     */
    val beatsPerBar: Int? = null,
) {
    /** Beats per bar, defaulted & sanity-clamped to 2..8. */
    val meter: Int get() = beatsPerBar?.takeIf { it in 2..8 } ?: 4

    /** The contract check — a map passing this is safe to render. */
    val valid: Boolean get() {
        // Only an exact version match passes; newer or older maps are rejected, not partially
        // read.
        if (version != TRACK_MAP_VERSION) return false
        // NaN passes the <= 0.0 test because comparisons with NaN are false, so isFinite is what
        // rejects NaN and infinities.
        if (bpm <= 0.0 || !bpm.isFinite() || !firstBeatMs.isFinite()) return false
        // At least one bar, and the cap bounds allocations: bleedBytes needs 4 * 100000 = 400000
        // bytes at most.
        if (bars !in 1..MAX_MAP_BARS) return false
        // Every per-bar vector must match bars exactly, with no padding or truncation, so the same
        // index addresses the same bar in all of them.
        if (!listOf(drums, bass, other, vocals, energy, section, phrase).all { it.size == bars }) return false
        val b = bleed
        // bleedBytes reads flags[0 until bars] for each stem without bounds checks, so every bleed
        // list must have exactly bars entries or it would throw.
        if (b != null && !listOf(b.drums, b.bass, b.other, b.vocals).all { it.size == bars }) return false
        return true
    }

    /** Per-stem bleed flags as a byte array (`stem*bars+bar`), or null. */
    fun bleedBytes(): ByteArray? = bleed?.let { bb ->
        ByteArray(4 * bars).also { out ->
            listOf(bb.drums, bb.bass, bb.other, bb.vocals).forEachIndexed { s, flags ->
                for (i in 0 until bars) if (flags[i] != 0) out[s * bars + i] = 1
            }
        }
    }

    companion object {
        const val TRACK_MAP_VERSION = 1
        const val MAX_MAP_BARS = 100_000

        /** The percentage vectors as 0..1 levels, clamping out-of-range values. */
        fun levels(values: List<Int>): FloatArray =
            FloatArray(values.size) { values[it].coerceIn(0, 100) / 100f }

        /** The label vectors as bytes, with values outside 0..[max] as 0. */
        fun bytes(values: List<Int>, max: Int): ByteArray =
            ByteArray(values.size) { i -> values[i].takeIf { it in 0..max }?.toByte() ?: 0 }
    }
}
