/*
 * Adapts top-level `handlePendingPaymentSettled` into a one-argument callback that receives the
 * settled work item, with the `StorePageView` bound in advance.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.StorePurchaseEmptyBoxReleaseWorkItem
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 counts only the work item. The view in the descriptor's first slot is supplied from the
 * receiver instead.
 */
// The Java reference base implements the raw Function type, which Kotlin reads as Function<Any?>.
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private class HandlePendingPaymentSettledReference(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        Class.forName("com.zendalia.deviceinfo.ui.StorePendingPaymentActionsKt"),
        "handlePendingPaymentSettled",
        "handlePendingPaymentSettled(Lcom/zendalia/deviceinfo/ui/StorePageView;Lcom/zendalia/deviceinfo/data/StorePurchaseEmptyBoxReleaseWorkItem;)V",
        1
    ),
    Function1<StorePurchaseEmptyBoxReleaseWorkItem, Unit> {
    override fun invoke(p1: StorePurchaseEmptyBoxReleaseWorkItem) {
        (receiver as StorePageView).handlePendingPaymentSettled(p1)
    }
}
