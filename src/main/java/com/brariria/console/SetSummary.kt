/*
 * Serializable summary of one set, with track count, duration, size and three platform flags.
 */
package com.brariria.console

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding.
 */
@Serializable
data class SetSummary(
    val id: String,
    val name: String,
    val trackCount: Int,
    val durationMs: Long = 0,
    val sizeBytes: Long = 0,
    val spotify: Boolean = false,
    val youtube: Boolean = false,
    val apple: Boolean = false,
)
