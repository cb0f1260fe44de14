package com.brariria.console

import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * The PKCE login in flight, app-side derivation.
 *
 *   verifier  = URL-safe unpadded base64 of 48 random bytes
 *   challenge = URL-safe unpadded base64 of SHA-256(verifier bytes)   // S256
 *   state     = "s" + URL-safe unpadded base64 of 24 random bytes
 */
class PendingSignIn private constructor(
    val verifier: String,
    val state: String,
) {
    /**
     * Recomputed on every read from verifier, so a restored sign-in yields the same challenge.
     */
    val challenge: String get() = s256(verifier)

    fun url(base: String, device: String): String {
        val q = listOf(
            "challenge" to challenge,
            "state" to state,
            "device" to safeDevice(device),
        ).joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, Charsets.UTF_8)}" }
        return base.trimEnd('/') + "/connect?" + q
    }

    companion object {
        /**
         * One shared SecureRandom serves every token instead of seeding a new one per call.
         */
        private val random = SecureRandom()

        /** Fresh PKCE pair. */
        fun create() = PendingSignIn(
            verifier = randomToken(48),
            state = "s" + randomToken(24),
        )

        /** Rebuilds a pending sign-in from a stored verifier and state. */
        fun restore(verifier: String, state: String) = PendingSignIn(verifier, state)

        /** URL-safe unpadded base64 of [bytes] random bytes. */
        fun randomToken(bytes: Int): String {
            val b = ByteArray(bytes)
            random.nextBytes(b)
            // Base64 gives 4 characters per 3 bytes, so 48 bytes become 64 characters and 24 bytes
            // become 32.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(b)
        }

        /** RFC 7636 S256 challenge. */
        fun s256(verifier: String): String =
            Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

        // Keeps only letters, digits and spaces, trims, then caps to 40
        // characters; falls back to "Android" when nothing is left.
        fun safeDevice(name: String): String {
            val cleaned = name
                .filter { it.isLetterOrDigit() || it == ' ' }
                .trim()
                .take(40)
            // Trimming happens before take, so a 40-character cap can leave a trailing space.
            return cleaned.ifEmpty { "Android" }
        }
    }
}
