/*
 * Groups four integer lists, one per stem, for kotlinx serialization.
 */
package com.brariria.console

import kotlinx.serialization.Serializable

/**
 * All four lists are required when decoding, since none has a default.
 */
@Serializable
data class StemBleed(
    val drums: List<Int>,
    val bass: List<Int>,
    val other: List<Int>,
    val vocals: List<Int>
)
