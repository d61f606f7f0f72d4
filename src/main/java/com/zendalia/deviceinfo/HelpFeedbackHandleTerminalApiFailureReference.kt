/*
 * Binds a MainSessionAccessController so handleTerminalApiFailure can be passed as an
 * (ApiException) -> Boolean value.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.network.ApiException

internal class HelpFeedbackHandleTerminalApiFailureReference(sessionAccessController: MainSessionAccessController) : kotlin.jvm.internal.FunctionReferenceImpl(1, sessionAccessController, MainSessionAccessController::class.java, "handleTerminalApiFailure", "handleTerminalApiFailure(Lcom/zendalia/deviceinfo/data/network/ApiException;)Z", 0),
    (ApiException) -> Boolean {
    override fun invoke(p1: ApiException): Boolean {
        // The controller's Boolean answer is returned unchanged, so callers see exactly what
        // handleTerminalApiFailure decided for that exception.
        return (this.receiver as MainSessionAccessController).handleTerminalApiFailure(p1)
    }
}
