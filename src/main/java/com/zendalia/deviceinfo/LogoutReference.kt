/*
 * Binds a MainSessionAccessController so logout can be passed as a function value that takes a
 * callback.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

internal class LogoutReference(sessionAccessController: MainSessionAccessController) : kotlin.jvm.internal.FunctionReferenceImpl(1, sessionAccessController, MainSessionAccessController::class.java, "logout", "logout(Lkotlin/jvm/functions/Function0;)V", 0),
    (() -> Unit) -> Unit {
    /**
     * The callback is passed uncalled to logout.
     */
    override fun invoke(p1: () -> Unit) {
        (this.receiver as MainSessionAccessController).logout(p1)
    }
}
