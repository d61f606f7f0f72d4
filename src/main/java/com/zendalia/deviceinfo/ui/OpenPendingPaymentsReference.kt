/*
 * Bound callback that runs top-level `openPendingPayments` with the stored `StorePageView`.
 */
package com.zendalia.deviceinfo.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * `Class.forName` resolves the owner when the object is built, so renaming or moving that
 * function's file makes construction throw `ClassNotFoundException`.
 */
// The Java reference base implements the raw Function type, which Kotlin reads as Function<Any?>.
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private class OpenPendingPaymentsReference(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        Class.forName("com.zendalia.deviceinfo.ui.StorePendingPaymentActionsKt"),
        "openPendingPayments",
        "openPendingPayments(Lcom/zendalia/deviceinfo/ui/StorePageView;)V",
        1
    ),
    Function0<Unit> {
    override fun invoke() {
        (receiver as StorePageView).openPendingPayments()
    }
}
