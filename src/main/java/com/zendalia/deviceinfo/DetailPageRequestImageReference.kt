/*
 * Adapts a bound MainImagePickerController into a function that takes a Uri-consuming callback and
 * calls it with the picked image only; a cancelled pick leaves it uncalled.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import android.net.Uri
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DetailPageRequestImageReference(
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
