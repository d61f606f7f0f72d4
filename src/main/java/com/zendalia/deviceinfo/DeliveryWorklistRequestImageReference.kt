/*
 * Binds a MainImagePickerController so its requestImage can be handed on as a function value.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

internal class DeliveryWorklistRequestImageReference(imagePickerController: MainImagePickerController) : kotlin.jvm.internal.FunctionReferenceImpl(1, imagePickerController, MainImagePickerController::class.java, "requestImage", "requestImage(Lkotlin/jvm/functions/Function1;)V", 0),
    ((android.net.Uri?) -> Unit) -> Unit {
    /**
     * The Uri callback is passed through uncalled; requestImage decides when it runs.
     */
    override fun invoke(p1: (android.net.Uri?) -> Unit) {
        (this.receiver as MainImagePickerController).requestImage(p1)
    }
}
