/*
 * Binds runProtectedOperation of a MainSessionAccessController as a function value that accepts a
 * block.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

internal class OpeningCheckRunProtectedOperationReference(sessionAccessController: MainSessionAccessController) : kotlin.jvm.internal.FunctionReferenceImpl(1, sessionAccessController, MainSessionAccessController::class.java, "runProtectedOperation", "runProtectedOperation(Lkotlin/jvm/functions/Function0;)V", 0),
    (() -> Unit) -> Unit {
    /**
     * The block is forwarded uncalled, so when it runs, if at all, is decided inside
     * runProtectedOperation.
     */
    override fun invoke(p1: () -> Unit) {
        (this.receiver as MainSessionAccessController).runProtectedOperation(p1)
    }
}
