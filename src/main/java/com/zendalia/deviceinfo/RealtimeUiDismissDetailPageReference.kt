/*
 * Lets dismissDetailPage on a fixed MainActivity be stored and called as a no-argument () -> Unit
 * value.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

internal class RealtimeUiDismissDetailPageReference(activity: MainActivity) : kotlin.jvm.internal.FunctionReferenceImpl(0, activity, MainActivity::class.java, "dismissDetailPage", "dismissDetailPage()V", 0),
    () -> Unit {
    override fun invoke() {
        (this.receiver as MainActivity).dismissDetailPage()
    }
}
