/*
 * Wraps MainImagePickerController.requestImage as a one-argument function bound to the controller
 * given at construction.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import android.net.Uri
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PurchasePageRequestImageReference(
    owner: MainImagePickerController
) : FunctionReferenceImpl(1, owner, MainImagePickerController::class.java, "requestImage", "requestImage(Lkotlin/jvm/functions/Function1;)V", 0), Function1<Function1<Uri, Unit>, Unit> {
    /**
     * The Uri callback is not called here; requestImage decides when it runs, and a cancelled
     * pick, which gives no Uri, leaves it uncalled.
     */
    override fun invoke(p1: Function1<Uri, Unit>) {
        val onImageSelected = p1
        (receiver as MainImagePickerController).requestImage { uri -> uri?.let(onImageSelected) }
    }
}
