/*
 * Pairs the running flag with the verification status; stateChangesAllowed is recomputed on every
 * read and also needs the shared online flag.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.OnlineNetworkState

internal data class StoreBusinessUiState(
    val running: Boolean,
    val verificationStatus: BusinessVerificationStatus,
) {
    val stateChangesAllowed: Boolean
        get() = verificationStatus == BusinessVerificationStatus.VERIFIED && OnlineNetworkState.available.value
}
