/*
 * Records whether a server check is still needed; it starts true only for UNVERIFIED and never
 * turns back on.
 */
package com.zendalia.deviceinfo.auth

import com.zendalia.deviceinfo.data.SessionVerificationStatus

class SessionValidationGate(initialStatus: SessionVerificationStatus) {
    var requiresServerValidation = initialStatus == SessionVerificationStatus.UNVERIFIED
        private set

    fun markServerVerified() {
        requiresServerValidation = false
    }
}
