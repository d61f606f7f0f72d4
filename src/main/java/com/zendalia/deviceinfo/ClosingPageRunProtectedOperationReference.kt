/*
 * Binds one MainSessionAccessController so its runProtectedOperation can be passed as a function
 * value taking a block.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

internal class ClosingPageRunProtectedOperationReference(sessionAccessController: MainSessionAccessController) : kotlin.jvm.internal.FunctionReferenceImpl(1, sessionAccessController, MainSessionAccessController::class.java, "runProtectedOperation", "runProtectedOperation(Lkotlin/jvm/functions/Function0;)V", 0),
    (() -> Unit) -> Unit {
    /**
     * The block is not called here.
     */
    override fun invoke(p1: () -> Unit) {
        (this.receiver as MainSessionAccessController).runProtectedOperation(p1)
    }
}
