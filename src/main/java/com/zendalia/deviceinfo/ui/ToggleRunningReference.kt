/*
 * Bound no-argument callback that calls `toggleRunning` on the stored `StorePageView`, handing the
 * view's own method out as a plain `() -> Unit`.
 */
package com.zendalia.deviceinfo.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class ToggleRunningReference(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        StorePageView::class.java,
        "toggleRunning",
        "toggleRunning()V",
        0
    ),
    Function0<Unit> {
    override fun invoke() {
        (receiver as StorePageView).toggleRunning()
    }
}
