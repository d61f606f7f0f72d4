/*
 * Turns the top-level submitCollection extension into a two-argument function value bound to one
 * worklist coordinator. Invoking it with a card and a choice calls submitCollection with the
 * stored coordinator as the receiver.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.DeliveryCollectionCard
import com.zendalia.deviceinfo.ui.DeliveryCollectionChoice

import kotlin.jvm.internal.FunctionReferenceImpl

// The Java reference base implements the raw Function type, which Kotlin reads as Function<Any?>.
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SubmitCollectionReference(
    coordinator: CustomerDeliveryWorklistCoordinator
) : FunctionReferenceImpl(
    2,
    coordinator,
    // File facade classes cannot be referenced as class literals from Kotlin.
    Class.forName("com.zendalia.deviceinfo.CustomerDeliveryCollectionActionsKt"),
    "submitCollection",
    "submitCollection(Lcom/zendalia/deviceinfo/CustomerDeliveryWorklistCoordinator;Lcom/zendalia/deviceinfo/ui/DeliveryCollectionCard;Lcom/zendalia/deviceinfo/ui/DeliveryCollectionChoice;)V",
    1
), (DeliveryCollectionCard, DeliveryCollectionChoice) -> Unit {

    override fun invoke(
        card: DeliveryCollectionCard,
        choice: DeliveryCollectionChoice
    ) {
        // The descriptor above lists the coordinator as the first JVM parameter because an
        // extension receiver compiles to one, and here it is supplied from the stored receiver.
        (receiver as CustomerDeliveryWorklistCoordinator).submitCollection(card, choice)
    }
}
