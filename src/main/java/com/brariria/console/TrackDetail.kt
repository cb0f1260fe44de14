package com.brariria.console

import java.util.Base64
import kotlinx.serialization.Serializable

/** One library track in full detail. [overviewWave] is base64-encoded. [settled] is true only when both the
 *  analysis status and the stems status are terminal. */
@Serializable
data class TrackDetail(
    val id: String, val title: String, val artist: String, val bpm: Double? = null,
    val key: String? = null, val durationMs: Long? = null, val status: String,
    val mime: String, val sizeBytes: Long, val sha256: String,
    val overviewWave: String? = null, val analysisGrid: BeatGrid? = null,
    val userGrid: BeatGrid? = null, val cues: List<HotCue> = emptyList(),
    val stemNames: List<String> = emptyList(), val stemsStatus: String = "",
    val lufs: Double? = null, val levels: Boolean = false, val stemsBytes: Long = 0,
    val compactStemsBytes: Long? = null, val stemsRev: Int = 0) {
  /**
   * A userGrid, even one that is present but empty, fully replaces analysisGrid. The two grids are
   * never merged.
   */
  val grid: BeatGrid? get() = userGrid ?: analysisGrid   // user override wins, else analysis, else none
  /**
   * True only when both statuses are terminal, so a track whose analysis is done but whose stems
   * are still pending is not settled. SETTLED and STEMS_SETTLED are separate sets. The default
   * empty stemsStatus counts as settled only if STEMS_SETTLED contains it.
   */
  val settled: Boolean get() = status in SETTLED && stemsStatus in STEMS_SETTLED
  /** Decoded overview bytes, or null when there is no overview or it is not valid base64. */
  fun overviewWaveBytes(): ByteArray? =
    overviewWave?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
}
