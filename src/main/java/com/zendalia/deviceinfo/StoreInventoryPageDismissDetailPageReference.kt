/*
 * Turns one MainActivity into a zero-arity function; invoke casts the bound receiver and calls
 * dismissDetailPage on it.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import kotlin.jvm.internal.FunctionReferenceImpl

internal class StoreInventoryPageDismissDetailPageReference(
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
