/*
 * Turns one MainActivity into a zero-argument function whose invoke casts the receiver and
 * dismisses the detail page.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import kotlin.jvm.internal.FunctionReferenceImpl

internal class GroupManagementDismissDetailPageReference(
    receiver: Any
) : FunctionReferenceImpl(
    0,
    receiver,
    MainActivity::class.java,
    "dismissDetailPage",
    "dismissDetailPage()V",
    0
), Function0<Unit> {
    override fun invoke() {
        (receiver as MainActivity).dismissDetailPage()
    }
}
