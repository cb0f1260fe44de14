package com.brariria.console

import kotlinx.serialization.Serializable

/**
 * One hot-cue change: the pad and its position in milliseconds. `ms` may be `null`,
 * but is always present in the serialized form.
 */
@Serializable
data class CueChange(val pad: String, val ms: Long?)
