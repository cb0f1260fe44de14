/*
 * Sealed result with three cases, where only Fresh carries a SavedTrackMap.
 */
package com.brariria.console

sealed interface MapAnswer {
    data class Fresh(val saved: SavedTrackMap) : MapAnswer
    data object Unchanged : MapAnswer
    data object None : MapAnswer
}
