/*
 * Wraps PaymentQrPreparationCoordinator.prepare as a one-argument function value bound to one
 * coordinator, so calling it with a key forwards to prepare.
 */
package com.zendalia.deviceinfo

import kotlin.jvm.internal.FunctionReferenceImpl

// The Java reference base implements the raw Function type, which Kotlin reads as Function<Any?>.
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class PaymentQrPrepareReference(
    coordinator: PaymentQrPreparationCoordinator
) : FunctionReferenceImpl(
    1,
    coordinator,
    PaymentQrPreparationCoordinator::class.java,
    "prepare",
    "prepare(Ljava/lang/String;)V",
    0
), (String) -> Unit {

    override fun invoke(key: String) {
        (receiver as PaymentQrPreparationCoordinator).prepare(key)
    }
}
