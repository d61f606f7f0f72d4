/*
 * Bound no-argument callback that runs top-level `refreshPendingPaymentSheet` with the stored
 * `StorePageView`, located on its file-level owner by name and descriptor.
 */
package com.zendalia.deviceinfo.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class RefreshPendingPaymentSheetReference(receiver: Any?) :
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
