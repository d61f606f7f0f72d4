/*
 * Exposes handleTerminalApiFailure of a MainSessionAccessController as an (ApiException) ->
 * Boolean value bound to that controller.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.network.ApiException

internal class OpeningCheckHandleTerminalApiFailureReference(sessionAccessController: MainSessionAccessController) : kotlin.jvm.internal.FunctionReferenceImpl(1, sessionAccessController, MainSessionAccessController::class.java, "handleTerminalApiFailure", "handleTerminalApiFailure(Lcom/zendalia/deviceinfo/data/network/ApiException;)Z", 0),
    (ApiException) -> Boolean {
    override fun invoke(p1: ApiException): Boolean {
        // The Boolean comes straight from handleTerminalApiFailure; this wrapper neither catches
        // nor changes anything.
        return (this.receiver as MainSessionAccessController).handleTerminalApiFailure(p1)
    }
}
