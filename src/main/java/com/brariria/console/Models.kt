package com.brariria.console

// States after which a job is treated as settled.
internal val SETTLED = setOf("ready", "attention", "failed")
/**
 * Unlike SETTLED, "none" counts as settled here, so a job without stems is never waited on.
 */
internal val STEMS_SETTLED = setOf("none", "ready", "failed")

/** The only accepted build file name. */
internal val BUILD_FILE = Regex("""tessera-\d{1,10}\.apk""")
/**
 * Exactly 64 hex characters in either case, the length of a SHA-256 digest.
 */
internal val SHA256_HEX = Regex("[0-9a-fA-F]{64}")
