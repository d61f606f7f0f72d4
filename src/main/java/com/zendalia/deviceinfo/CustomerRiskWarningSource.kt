/*
 * Declares two suspending calls: one fetches a risk warning payload, one returns a flag.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.network.CustomerRiskWarningPayload

interface CustomerRiskWarningSource {
    suspend fun lookup(): CustomerRiskWarningPayload
    suspend fun isCurrent(): Boolean
}
