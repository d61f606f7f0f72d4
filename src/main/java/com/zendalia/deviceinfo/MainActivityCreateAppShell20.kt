/*
 * Wraps MainImagePickerController.requestImage as a one-argument function bound to the controller
 * given at construction.
 */
package com.zendalia.deviceinfo

import android.net.Uri
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class MainActivityCreateAppShell20(
    owner: MainImagePickerController
) : FunctionReferenceImpl(1, owner, MainImagePickerController::class.java, "requestImage", "requestImage(Lkotlin/jvm/functions/Function1;)V", 0), Function1<Function1<Uri, Unit>, Unit> {
    /**
     * The Uri callback is handed to requestImage unchanged and is not called here; requestImage
     * decides when it runs.
     */
    override fun invoke(p1: Function1<Uri, Unit>) {
        val onImageSelected = p1
        (receiver as MainImagePickerController).requestImage(onImageSelected)
    }
}
