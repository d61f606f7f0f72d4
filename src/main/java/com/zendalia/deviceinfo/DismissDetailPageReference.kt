/*
 * Wraps the coordinator's own member dismissDetailPage as a no-argument function value; unlike the
 * facade wrappers, its owner is the coordinator class itself.
 */
package com.zendalia.deviceinfo

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DismissDetailPageReference(
    coordinator: CustomerDeliveryWorklistCoordinator
) : FunctionReferenceImpl(
    0,
    coordinator,
    CustomerDeliveryWorklistCoordinator::class.java,
    "dismissDetailPage",
    "dismissDetailPage()V",
    0
), () -> Unit {

    override fun invoke() {
        (receiver as CustomerDeliveryWorklistCoordinator).dismissDetailPage()
    }
}
