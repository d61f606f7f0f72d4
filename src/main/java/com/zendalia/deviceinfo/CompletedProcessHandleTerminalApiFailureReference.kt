/*
 * Exposes a bound MainSessionAccessController's handleTerminalApiFailure as a Function1 from
 * ApiException to Boolean, so it can be passed around as a plain lambda.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.network.ApiException
import kotlin.jvm.internal.FunctionReferenceImpl

internal class CompletedProcessHandleTerminalApiFailureReference(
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
        // The Boolean comes straight from the controller, matching the trailing Z in the
        // descriptor.
        return (receiver as MainSessionAccessController).handleTerminalApiFailure(p0)
    }
}
