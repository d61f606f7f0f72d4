/*
 * Binds a MainSessionAccessController so runProtectedOperation can be passed as a function value
 * that takes a block.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

internal class DetailPageRunProtectedOperationReference(sessionAccessController: MainSessionAccessController) : kotlin.jvm.internal.FunctionReferenceImpl(1, sessionAccessController, MainSessionAccessController::class.java, "runProtectedOperation", "runProtectedOperation(Lkotlin/jvm/functions/Function0;)V", 0),
    (() -> Unit) -> Unit {
    /**
     * The block is handed over uncalled; whether and when it runs is up to runProtectedOperation.
     */
    override fun invoke(p1: () -> Unit) {
        (this.receiver as MainSessionAccessController).runProtectedOperation(p1)
    }
}
