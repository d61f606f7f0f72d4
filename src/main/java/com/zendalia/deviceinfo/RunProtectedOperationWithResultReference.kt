/*
 * Binds a MainSessionAccessController so a two-argument function forwards a Unit block and a
 * String-consuming callback to runProtectedOperationWithResult.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RunProtectedOperationWithResultReference(
    receiver: Any
) : FunctionReferenceImpl(
    2,
    receiver,
    MainSessionAccessController::class.java,
    "runProtectedOperationWithResult",
    "runProtectedOperationWithResult(Lkotlin/jvm/functions/Function0;Lkotlin/jvm/functions/Function1;)V",
    0
), Function2<Function0<Unit>, Function1<String, Unit>, Unit> {
    /**
     * p0 fills the Function0 parameter and p1 the Function1 one, in the order the descriptor
     * records.
     */
    override fun invoke(p0: Function0<Unit>, p1: Function1<String, Unit>) {
        (receiver as MainSessionAccessController).runProtectedOperationWithResult(p0, p1)
    }
}
