/*
 * Gives a MainSessionAccessController's handleTerminalApiFailure the shape Function1<ApiException,
 * Boolean>, so any ApiException handed to invoke reaches the controller.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.network.ApiException
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DailyBalanceHandleTerminalApiFailureReference(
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
        // The result is returned as is; the descriptor's Z return type must stay in step with the
        // Boolean here.
        return (receiver as MainSessionAccessController).handleTerminalApiFailure(p0)
    }
}
