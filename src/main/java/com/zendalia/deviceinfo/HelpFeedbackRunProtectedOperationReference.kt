/*
 * Makes runProtectedOperation of one MainSessionAccessController available as a function value
 * that takes a block to run.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

internal class HelpFeedbackRunProtectedOperationReference(sessionAccessController: MainSessionAccessController) : kotlin.jvm.internal.FunctionReferenceImpl(1, sessionAccessController, MainSessionAccessController::class.java, "runProtectedOperation", "runProtectedOperation(Lkotlin/jvm/functions/Function0;)V", 0),
    (() -> Unit) -> Unit {
    /**
     * Nothing is run here; the block passes to the controller as is.
     */
    override fun invoke(p1: () -> Unit) {
        (this.receiver as MainSessionAccessController).runProtectedOperation(p1)
    }
}
