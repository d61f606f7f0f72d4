/*
 * Packs setHalfHeightBottomSafeAreaVisible of one MainActivity into a (Boolean) -> Unit, passing
 * each call's flag straight through.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

internal class StoreSetupSheetSetHalfHeightBottomSafeAreaVisibleReference(activity: MainActivity) : kotlin.jvm.internal.FunctionReferenceImpl(1, activity, MainActivity::class.java, "setHalfHeightBottomSafeAreaVisible", "setHalfHeightBottomSafeAreaVisible(Z)V", 0),
    (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (this.receiver as MainActivity).setHalfHeightBottomSafeAreaVisible(p1)
    }
}
