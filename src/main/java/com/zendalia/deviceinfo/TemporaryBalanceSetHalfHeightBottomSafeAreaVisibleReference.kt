/*
 * Lets a MainActivity's setHalfHeightBottomSafeAreaVisible be passed around as a (Boolean) -> Unit
 * value bound to that activity.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

internal class TemporaryBalanceSetHalfHeightBottomSafeAreaVisibleReference(activity: MainActivity) : kotlin.jvm.internal.FunctionReferenceImpl(1, activity, MainActivity::class.java, "setHalfHeightBottomSafeAreaVisible", "setHalfHeightBottomSafeAreaVisible(Z)V", 0),
    (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (this.receiver as MainActivity).setHalfHeightBottomSafeAreaVisible(p1)
    }
}
