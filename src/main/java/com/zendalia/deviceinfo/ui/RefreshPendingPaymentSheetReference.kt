/*
 * Bound no-argument callback that runs top-level `refreshPendingPaymentSheet` with the stored
 * `StorePageView`, located on its file-level owner by name and descriptor.
 */
package com.zendalia.deviceinfo.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// The Java reference base implements the raw Function type, which Kotlin reads as Function<Any?>.
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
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
        (receiver as StorePageView).refreshPendingPaymentSheet()
    }
}
