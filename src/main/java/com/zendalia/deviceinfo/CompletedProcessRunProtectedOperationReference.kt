/*
 * Adapts a MainSessionAccessController into a one-argument function that passes each
 * Unit-returning block it receives, unchanged, to runProtectedOperation on the bound controller
 * instance.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CompletedProcessRunProtectedOperationReference(
    receiver: Any
) : FunctionReferenceImpl(
    1,
    receiver,
    MainSessionAccessController::class.java,
    "runProtectedOperation",
    "runProtectedOperation(Lkotlin/jvm/functions/Function0;)V",
    0
), Function1<Function0<Unit>, Unit> {
    override fun invoke(p0: Function0<Unit>) {
        (receiver as MainSessionAccessController).runProtectedOperation(p0)
    }
}
