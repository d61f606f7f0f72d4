/*
 * Two states saying whether the session was server-verified or not.
 */
package com.zendalia.deviceinfo.data

enum class SessionVerificationStatus {
    SERVER_VERIFIED,
    UNVERIFIED,
}
