/*
 * Binds MainSessionAccessController.runProtectedOperation to one controller as a callback taking a
 * no-argument operation.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import kotlin.jvm.internal.FunctionReferenceImpl

internal class StorePageRunProtectedOperationReference(
    owner: MainSessionAccessController
) : FunctionReferenceImpl(1, owner, MainSessionAccessController::class.java, "runProtectedOperation", "runProtectedOperation(Lkotlin/jvm/functions/Function0;)V", 0), Function1<Function0<Unit>, Unit> {
    /**
     * The operation is not run here; it is only handed to runProtectedOperation.
     */
    override fun invoke(p1: Function0<Unit>) {
        val operation = p1
        (receiver as MainSessionAccessController).runProtectedOperation(operation)
    }
}
