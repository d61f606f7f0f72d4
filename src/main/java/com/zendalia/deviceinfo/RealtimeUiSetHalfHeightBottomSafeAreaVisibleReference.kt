/*
 * Holds a MainActivity and forwards each Boolean it is invoked with to that activity's
 * setHalfHeightBottomSafeAreaVisible.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

internal class RealtimeUiSetHalfHeightBottomSafeAreaVisibleReference(activity: MainActivity) : kotlin.jvm.internal.FunctionReferenceImpl(1, activity, MainActivity::class.java, "setHalfHeightBottomSafeAreaVisible", "setHalfHeightBottomSafeAreaVisible(Z)V", 0),
    (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (this.receiver as MainActivity).setHalfHeightBottomSafeAreaVisible(p1)
    }
}
