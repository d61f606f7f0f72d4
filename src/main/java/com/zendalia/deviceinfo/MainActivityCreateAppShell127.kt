/*
 * Wraps the suspending resolveOpening of a StoreBusinessProcessCoordinator as a suspend function
 * value from OpeningRequestReference to Boolean, taking the continuation as its second argument.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.OpeningRequestReference
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/**
 * The suppression allows naming SuspendFunction, a standard library marker that is not public API
 * and that flags this value as suspendable.
 */
@Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
internal class MainActivityCreateAppShell127(openingCoordinatorHost: StoreBusinessProcessCoordinator) : kotlin.jvm.internal.FunctionReferenceImpl(2, openingCoordinatorHost, StoreBusinessProcessCoordinator::class.java, "resolveOpening", "resolveOpening(Lcom/zendalia/deviceinfo/data/OpeningRequestReference;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0),
    kotlin.jvm.functions.Function2<OpeningRequestReference, kotlin.coroutines.Continuation<in Boolean>, Any?>,
    kotlin.coroutines.jvm.internal.SuspendFunction {
    /**
     * Returns either resolveOpening's Boolean directly or the suspension marker, in which case the
     * result arrives later through p2.
     */
    override fun invoke(p1: OpeningRequestReference, p2: kotlin.coroutines.Continuation<in Boolean>): Any? {
        val coordinator = this.receiver as StoreBusinessProcessCoordinator
        // Runs the suspending call on the caller's continuation and returns its result or the suspension marker
        return suspend { coordinator.resolveOpening(p1) }.startCoroutineUninterceptedOrReturn(p2)
    }
}
