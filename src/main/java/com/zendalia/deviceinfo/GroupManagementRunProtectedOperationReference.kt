/*
 * Adapts a bound MainSessionAccessController so any Unit-returning block passed to invoke is
 * handed unchanged to its runProtectedOperation method.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import kotlin.jvm.internal.FunctionReferenceImpl

internal class GroupManagementRunProtectedOperationReference(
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
