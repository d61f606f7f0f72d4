/*
 * Adapts showCollectionDeposit into a function value taking a card and a Boolean. It is bound to
 * one worklist coordinator, so callers can trigger it without holding the coordinator themselves.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.DeliveryCollectionCard

import kotlin.jvm.internal.FunctionReferenceImpl

// The Java reference base implements the raw Function type, which Kotlin reads as Function<Any?>.
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ShowCollectionDepositReference(
    coordinator: CustomerDeliveryWorklistCoordinator
) : FunctionReferenceImpl(
    2,
    coordinator,
    // File facade classes cannot be referenced as class literals from Kotlin.
    Class.forName("com.zendalia.deviceinfo.CustomerDeliveryCollectionDepositActionsKt"),
    "showCollectionDeposit",
    "showCollectionDeposit(Lcom/zendalia/deviceinfo/CustomerDeliveryWorklistCoordinator;Lcom/zendalia/deviceinfo/ui/DeliveryCollectionCard;Z)V",
    1
), (DeliveryCollectionCard, Boolean) -> Unit {

    /**
     * The Boolean corresponds to the trailing Z in the descriptor and reaches
     * showCollectionDeposit unchanged as its deduct argument.
     */
    override fun invoke(card: DeliveryCollectionCard, deduct: Boolean) {
        (receiver as CustomerDeliveryWorklistCoordinator).showCollectionDeposit(card, deduct)
    }
}
