package com.brariria.console

import kotlinx.serialization.Serializable

/**
 * A performance hot cue at [ms] on [pad]. [pad] is A–H; [index] is its
 * zero-based position, or -1 for any other pad.
 */
@Serializable
data class HotCue(
    val pad: String,
    val name: String = "",
    val ms: Long,
) {
    /**
     * A multi-letter pad such as "AB" or a lowercase "a" maps to -1, so 'C' gives 2.
     */
    val index: Int get() = if (pad.length == 1 && pad[0] in 'A'..'H') pad[0] - 'A' else -1
}
