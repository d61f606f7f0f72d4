/*
 * Wraps `StorePageView.updateRefreshIndicator` as a two-argument callback bound to one view,
 * usable wherever an `(Int, PullRefreshState) -> Unit` is expected.
 */
package com.zendalia.deviceinfo.ui

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

private class UpdateRefreshIndicatorReference(receiver: Any?) :
    FunctionReferenceImpl(
        2,
        receiver,
        StorePageView::class.java,
        "updateRefreshIndicator",
        "updateRefreshIndicator(ILcom/zendalia/deviceinfo/ui/PullRefreshState;)V",
        0
    ),
    Function2<Int, PullRefreshState, Unit> {
    /**
     * The receiver must be a `StorePageView`. Both arguments pass straight through.
     */
    override fun invoke(p1: Int, p2: PullRefreshState) {
        (receiver as StorePageView).updateRefreshIndicator(p1, p2)
    }
}
