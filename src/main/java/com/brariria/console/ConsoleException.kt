package com.brariria.console

import java.io.IOException

/**
 * Thrown when a Console request fails. `status` is the HTTP status code;
 * [signedOut] is true for a `401`.
 */
class ConsoleException(val status: Int, message: String) : IOException(message) {
    /**
     * Only 401 counts; 403 and every other status leave this false.
     */
    val signedOut: Boolean get() = status == 401
}
