/*
 * Wraps show on one BusinessStatisticsPageCoordinator as a no-argument action; each invoke calls
 * show on that same coordinator.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ShowBusinessStatisticsPageReference(
    owner: BusinessStatisticsPageCoordinator
) : FunctionReferenceImpl(0, owner, BusinessStatisticsPageCoordinator::class.java, "show", "show()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as BusinessStatisticsPageCoordinator).show()
    }
}
