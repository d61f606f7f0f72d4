/*
 * Binds a MainImagePickerController so a function taking a Uri-consuming callback starts an image
 * request; the callback hears only of a picked image, a cancelled pick leaves it uncalled.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import android.net.Uri
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PaymentManagementRequestImageReference(
    receiver: Any
) : FunctionReferenceImpl(
    1,
    receiver,
    MainImagePickerController::class.java,
    "requestImage",
    "requestImage(Lkotlin/jvm/functions/Function1;)V",
    0
), Function1<Function1<Uri, Unit>, Unit> {
    override fun invoke(p0: Function1<Uri, Unit>) {
        (receiver as MainImagePickerController).requestImage { uri -> uri?.let(p0) }
    }
}
