/*
 * Adapts a bound MainImagePickerController into a function that takes a Uri-consuming callback and
 * passes it, unchanged, to requestImage.
 */
package com.zendalia.deviceinfo

import android.net.Uri
import kotlin.jvm.internal.FunctionReferenceImpl

private class MainActivityCreateAppShell176(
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
        (receiver as MainImagePickerController).requestImage(p0)
    }
}
