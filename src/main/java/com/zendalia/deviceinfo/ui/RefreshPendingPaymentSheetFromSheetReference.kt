/*
 * Bound callback targeting the same `refreshPendingPaymentSheet` function as
 * `RefreshPendingPaymentSheetReference`. Invoking it reruns that refresh on the stored
 * `StorePageView` with no arguments.
 */
package com.zendalia.deviceinfo.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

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
        refreshPendingPaymentSheet(receiver as StorePageView)
    }
}
