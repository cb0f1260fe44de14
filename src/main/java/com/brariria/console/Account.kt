/*
 * Serializable value pairing a display name with an email; neither field is checked.
 */
package com.brariria.console

import kotlinx.serialization.Serializable

@Serializable
data class Account(val displayName: String, val email: String)
