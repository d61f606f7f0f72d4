/*
 * Binds MainSessionAccessController.handleTerminalApiFailure to one controller as a Boolean test
 * over an ApiException.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.network.ApiException
import kotlin.jvm.internal.FunctionReferenceImpl

internal class StorePageHandleTerminalApiFailureReference(
    owner: MainSessionAccessController
) : FunctionReferenceImpl(1, owner, MainSessionAccessController::class.java, "handleTerminalApiFailure", "handleTerminalApiFailure(Lcom/zendalia/deviceinfo/data/network/ApiException;)Z", 0), Function1<ApiException, Boolean> {
    /**
     * The Boolean is returned as given, so callers see exactly what handleTerminalApiFailure
     * decides for this failure.
     */
    override fun invoke(p1: ApiException): Boolean {
        val failure = p1
        return (receiver as MainSessionAccessController).handleTerminalApiFailure(failure)
    }
}
