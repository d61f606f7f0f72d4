/*
 * Turns setHalfHeightBottomSafeAreaVisible on one MainActivity into a Boolean callback, so the
 * caller needs no activity reference to toggle that area.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import kotlin.jvm.internal.FunctionReferenceImpl

internal class TaskRunStartSetHalfHeightBottomSafeAreaVisibleReference(
    private val owner: MainActivity
) : FunctionReferenceImpl(1, owner, MainActivity::class.java, "setHalfHeightBottomSafeAreaVisible", "setHalfHeightBottomSafeAreaVisible(Z)V", 0), Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        val value = p1
        // The Boolean goes to the activity exactly as received.
        owner.setHalfHeightBottomSafeAreaVisible(value)
    }
}
