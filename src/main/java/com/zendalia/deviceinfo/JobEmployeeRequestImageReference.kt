/*
 * Binds a MainImagePickerController so that requestImage can be passed as a function value taking
 * a Uri callback.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

internal class JobEmployeeRequestImageReference(imagePickerController: MainImagePickerController) : kotlin.jvm.internal.FunctionReferenceImpl(1, imagePickerController, MainImagePickerController::class.java, "requestImage", "requestImage(Lkotlin/jvm/functions/Function1;)V", 0),
    ((android.net.Uri?) -> Unit) -> Unit {
    /**
     * The callback may later receive null, since its Uri is nullable.
     */
    override fun invoke(p1: (android.net.Uri?) -> Unit) {
        (this.receiver as MainImagePickerController).requestImage(p1)
    }
}
