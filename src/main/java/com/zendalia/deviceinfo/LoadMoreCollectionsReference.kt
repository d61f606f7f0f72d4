/*
 * Binds one worklist coordinator to the top-level loadMoreCollections extension. The result is a
 * no-argument function value that runs loadMoreCollections for that coordinator each time it is
 * called.
 */
package com.zendalia.deviceinfo

import kotlin.jvm.internal.FunctionReferenceImpl

// The Java reference base implements the raw Function type, which Kotlin reads as Function<Any?>.
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class LoadMoreCollectionsReference(
    coordinator: CustomerDeliveryWorklistCoordinator
) : FunctionReferenceImpl(
    0,
    coordinator,
    // File facade classes cannot be referenced as class literals from Kotlin.
    Class.forName("com.zendalia.deviceinfo.CustomerDeliveryCollectionActionsKt"),
    "loadMoreCollections",
    "loadMoreCollections(Lcom/zendalia/deviceinfo/CustomerDeliveryWorklistCoordinator;)V",
    1
), () -> Unit {

    override fun invoke() {
        (receiver as CustomerDeliveryWorklistCoordinator).loadMoreCollections()
    }
}
