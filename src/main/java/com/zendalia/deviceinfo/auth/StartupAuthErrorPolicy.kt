/*
 * Lists the error codes that clear the local session; matching is exact and case-sensitive.
 */
package com.zendalia.deviceinfo.auth

object StartupAuthErrorPolicy {
    private val TERMINAL_AUTH_CODES = setOf(
        "UNAUTHORIZED",
        "SESSION_EXPIRED",
        "SESSION_REPLACED",
    )

    fun shouldClearLocalSession(code: String): Boolean =
        code in TERMINAL_AUTH_CODES
}
