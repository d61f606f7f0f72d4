/*
 * Turns a bound MainSessionAccessController into a function that takes a Unit block and forwards
 * it to runProtectedOperation, with no processing of its own.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DailyBalanceRunProtectedOperationReference(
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
