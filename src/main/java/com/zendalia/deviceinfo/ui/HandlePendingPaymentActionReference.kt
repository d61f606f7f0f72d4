/*
 * Adapts top-level `handlePendingPaymentAction` into a two-argument callback taking a
 * `StorePendingPaymentAction` and its work item, with the `StorePageView` fixed as the receiver.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.StorePurchaseEmptyBoxReleaseWorkItem
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

// The Java reference base implements the raw Function type, which Kotlin reads as Function<Any?>.
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private class HandlePendingPaymentActionReference(receiver: Any?) :
    FunctionReferenceImpl(
        2,
        receiver,
        Class.forName("com.zendalia.deviceinfo.ui.StorePendingPaymentActionsKt"),
        "handlePendingPaymentAction",
        "handlePendingPaymentAction(Lcom/zendalia/deviceinfo/ui/StorePageView;Lcom/zendalia/deviceinfo/ui/StorePendingPaymentAction;Lcom/zendalia/deviceinfo/data/StorePurchaseEmptyBoxReleaseWorkItem;)V",
        1
    ),
    Function2<StorePendingPaymentAction, StorePurchaseEmptyBoxReleaseWorkItem, Unit> {
    /**
     * The descriptor lists three parameters while arity is 2. Here the receiver is cast and
     * prepended so the call matches that full parameter list.
     */
    override fun invoke(p1: StorePendingPaymentAction, p2: StorePurchaseEmptyBoxReleaseWorkItem) {
        (receiver as StorePageView).handlePendingPaymentAction(p1, p2)
    }
}
