/*
 * Exposes the top-level updateBusinessHeaderForScroll extension as an Int-to-Int function bound to
 * one MainActivity, returning the Int the extension computes.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import kotlin.jvm.internal.FunctionReferenceImpl

internal class PurchasePageUpdateBusinessHeaderForScrollReference(
    receiver: Any
) : FunctionReferenceImpl(
    1,
    receiver,
    // Owner is the file facade holding the top-level extension function.
    Class.forName("com.zendalia.deviceinfo.MainActivityNavigationKt"),
    "updateBusinessHeaderForScroll",
    "updateBusinessHeaderForScroll(Lcom/zendalia/deviceinfo/MainActivity;I)I",
    1
), Function1<Int, Int> {
    /**
     * p1 becomes the extension's Int argument, the second JVM parameter after the MainActivity
     * receiver in the descriptor.
     */
    override fun invoke(p1: Int): Int {
        return (receiver as MainActivity).updateBusinessHeaderForScroll(p1)
    }
}
