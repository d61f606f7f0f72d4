/*
 * Binds a worklist coordinator to the top-level openConfiguredCollection extension, giving a
 * one-argument function over DeliveryCollectionCard that callers can pass around in place of the
 * coordinator.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.DeliveryCollectionCard

import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenConfiguredCollectionReference(
    coordinator: CustomerDeliveryWorklistCoordinator
) : FunctionReferenceImpl(
    1,
    coordinator,
    // File facade classes cannot be referenced as class literals from Kotlin.
    Class.forName("com.zendalia.deviceinfo.CustomerDeliveryCollectionActionsKt"),
    "openConfiguredCollection",
    "openConfiguredCollection(Lcom/zendalia/deviceinfo/CustomerDeliveryWorklistCoordinator;Lcom/zendalia/deviceinfo/ui/DeliveryCollectionCard;)V",
    1
), (DeliveryCollectionCard) -> Unit {

    override fun invoke(card: DeliveryCollectionCard) {
        // The coordinator comes from the stored receiver and goes in first, matching the
        // descriptor's parameter order.
        openConfiguredCollection(
            receiver as CustomerDeliveryWorklistCoordinator,
            card
        )
    }
}
