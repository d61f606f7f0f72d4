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
        handlePendingPaymentSettled(receiver as StorePageView, p1)
    }
}
