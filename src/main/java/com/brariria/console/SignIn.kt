/*
 * Serializable sign-in result pairing a token and expiry with an Account.
 */
package com.brariria.console

import kotlinx.serialization.Serializable

@Serializable
data class SignIn(val token: String, val expiresAt: Long, val user: Account)
