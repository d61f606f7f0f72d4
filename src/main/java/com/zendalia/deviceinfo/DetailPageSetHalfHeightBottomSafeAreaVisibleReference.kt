/*
 * Wraps setHalfHeightBottomSafeAreaVisible on a fixed MainActivity as a (Boolean) -> Unit,
 * forwarding each flag straight to it.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

internal class DetailPageSetHalfHeightBottomSafeAreaVisibleReference(activity: MainActivity) : kotlin.jvm.internal.FunctionReferenceImpl(1, activity, MainActivity::class.java, "setHalfHeightBottomSafeAreaVisible", "setHalfHeightBottomSafeAreaVisible(Z)V", 0),
    (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (this.receiver as MainActivity).setHalfHeightBottomSafeAreaVisible(p1)
    }
}
