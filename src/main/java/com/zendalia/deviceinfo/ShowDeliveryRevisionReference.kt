/*
 * Exposes showDeliveryRevision, a top-level extension on the worklist coordinator, as a
 * one-argument function over DeliveryCollectionCard bound to the coordinator given at
 * construction.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.DeliveryCollectionCard

import kotlin.jvm.internal.FunctionReferenceImpl

// The Java reference base implements the raw Function type, which Kotlin reads as Function<Any?>.
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ShowDeliveryRevisionReference(
    coordinator: CustomerDeliveryWorklistCoordinator
) : FunctionReferenceImpl(
    1,
    coordinator,
    // File facade classes cannot be referenced as class literals from Kotlin.
    Class.forName("com.zendalia.deviceinfo.CustomerDeliveryRevisionActionsKt"),
    "showDeliveryRevision",
    "showDeliveryRevision(Lcom/zendalia/deviceinfo/CustomerDeliveryWorklistCoordinator;Lcom/zendalia/deviceinfo/ui/DeliveryCollectionCard;)V",
    1
), (DeliveryCollectionCard) -> Unit {

    override fun invoke(card: DeliveryCollectionCard) {
        // The receiver holds the coordinator passed to the constructor, and the card is forwarded
        // unchanged.
        (receiver as CustomerDeliveryWorklistCoordinator).showDeliveryRevision(card)
    }
}
