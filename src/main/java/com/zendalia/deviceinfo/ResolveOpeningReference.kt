/*
 * Wraps the suspending resolveOpening of a StoreBusinessProcessCoordinator as a suspend function
 * value from OpeningRequestReference to Boolean.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.OpeningRequestReference

internal class ResolveOpeningReference(openingCoordinatorHost: StoreBusinessProcessCoordinator) : kotlin.jvm.internal.FunctionReferenceImpl(2, openingCoordinatorHost, StoreBusinessProcessCoordinator::class.java, "resolveOpening", "resolveOpening(Lcom/zendalia/deviceinfo/data/OpeningRequestReference;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0),
    suspend (OpeningRequestReference) -> Boolean {
    /**
     * Suspends in resolveOpening on the caller's coroutine and returns its Boolean.
     */
    override suspend fun invoke(p1: OpeningRequestReference): Boolean =
        (this.receiver as StoreBusinessProcessCoordinator).resolveOpening(p1)
}
