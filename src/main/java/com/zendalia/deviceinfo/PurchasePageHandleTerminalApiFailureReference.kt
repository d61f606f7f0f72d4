/*
 * Presents a bound MainSessionAccessController's handleTerminalApiFailure as an
 * ApiException-to-Boolean function, so failures can be routed through a plain lambda.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.network.ApiException
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PurchasePageHandleTerminalApiFailureReference(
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
        // The controller's Boolean is returned unchanged, matching the Z return in the recorded
        // descriptor.
        return (receiver as MainSessionAccessController).handleTerminalApiFailure(p0)
    }
}
