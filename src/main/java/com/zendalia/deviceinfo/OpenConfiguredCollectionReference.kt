/*
 * Binds a worklist coordinator to the top-level openConfiguredCollection extension, giving a
 * one-argument function over DeliveryCollectionCard that callers can pass around in place of the
 * coordinator.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.DeliveryCollectionCard

import kotlin.jvm.internal.FunctionReferenceImpl

// The Java reference base implements the raw Function type, which Kotlin reads as Function<Any?>.
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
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
        // The coordinator comes from the stored receiver, the extension's receiver that the
        // descriptor lists as its first parameter.
        (receiver as CustomerDeliveryWorklistCoordinator).openConfiguredCollection(card)
    }
}
