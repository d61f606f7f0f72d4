/*
 * Turns one MainActivity into a zero-arity callback; invoke casts the stored receiver and calls
 * dismissDetailPage.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import kotlin.jvm.internal.FunctionReferenceImpl

internal class JobEmployeeDismissDetailPageReference(
    receiver: Any
) : FunctionReferenceImpl(
    0,
    receiver,
    MainActivity::class.java,
    "dismissDetailPage",
    "dismissDetailPage()V",
    0
), Function0<Unit> {
    override fun invoke() {
        (receiver as MainActivity).dismissDetailPage()
    }
}
