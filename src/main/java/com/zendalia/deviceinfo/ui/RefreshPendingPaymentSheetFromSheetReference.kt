/*
 * Bound callback targeting the same `refreshPendingPaymentSheet` function as
 * `RefreshPendingPaymentSheetReference`. Invoking it reruns that refresh on the stored
 * `StorePageView` with no arguments.
 */
package com.zendalia.deviceinfo.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// The Java reference base implements the raw Function type, which Kotlin reads as Function<Any?>.
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private class RefreshPendingPaymentSheetFromSheetReference(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        Class.forName("com.zendalia.deviceinfo.ui.StorePendingPaymentActionsKt"),
        "refreshPendingPaymentSheet",
        "refreshPendingPaymentSheet(Lcom/zendalia/deviceinfo/ui/StorePageView;)V",
        1
    ),
    Function0<Unit> {
    override fun invoke() {
        (receiver as StorePageView).refreshPendingPaymentSheet()
    }
}
