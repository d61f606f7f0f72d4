/*
 * Adapts top-level `handlePendingCollectionAction` into a two-argument callback taking an action
 * and a collection item, with the `StorePageView` fixed in advance as the receiver.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.StorePendingCollectionData
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity is 2 although the descriptor lists three parameters. The view is the bound receiver, so
 * only the action and the collection data come from the caller.
 */
// The Java reference base implements the raw Function type, which Kotlin reads as Function<Any?>.
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private class HandlePendingCollectionActionReference(receiver: Any?) :
    FunctionReferenceImpl(
        2,
        receiver,
        Class.forName("com.zendalia.deviceinfo.ui.StorePendingCollectionActionsKt"),
        "handlePendingCollectionAction",
        "handlePendingCollectionAction(Lcom/zendalia/deviceinfo/ui/StorePageView;Lcom/zendalia/deviceinfo/ui/PendingPaymentCustomerAction;Lcom/zendalia/deviceinfo/data/StorePendingCollectionData;)V",
        1
    ),
    Function2<PendingPaymentCustomerAction, StorePendingCollectionData, Unit> {
    override fun invoke(
        p1: PendingPaymentCustomerAction,
        p2: StorePendingCollectionData
    ) {
        // The view must come first to match the function's parameter order.
        (receiver as StorePageView).handlePendingCollectionAction(p1, p2)
    }
}
