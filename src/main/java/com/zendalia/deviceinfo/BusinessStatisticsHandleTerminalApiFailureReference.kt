/*
 * Presents handleTerminalApiFailure on a bound MainSessionAccessController as an
 * ApiException-to-Boolean function, returning exactly what the controller decides for each failure
 * passed in.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.network.ApiException
import kotlin.jvm.internal.FunctionReferenceImpl

internal class BusinessStatisticsHandleTerminalApiFailureReference(
    receiver: Any
) : FunctionReferenceImpl(
    1,
    receiver,
    MainSessionAccessController::class.java,
    "handleTerminalApiFailure",
    "handleTerminalApiFailure(Lcom/zendalia/deviceinfo/data/network/ApiException;)Z",
    0
), Function1<ApiException, Boolean> {
    override fun invoke(p0: ApiException): Boolean {
        // The cast fails with ClassCastException if the bound receiver is not a
        // MainSessionAccessController.
        return (receiver as MainSessionAccessController).handleTerminalApiFailure(p0)
    }
}
