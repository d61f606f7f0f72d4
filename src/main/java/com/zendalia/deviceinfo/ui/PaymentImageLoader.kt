/*
 * Loads a payment image into an ImageView on the main dispatcher and drops stale results. The
 * view's tags hold the state: the requested URI as the plain tag, and the loaded URI and running
 * job under ids. A new request cancels the job before it. A result is applied only while the view
 * still asks for that URI and the ViewedImageMemory generation is unchanged. Detaching the view
 * cancels the job.
 */
package com.zendalia.deviceinfo.ui

import android.view.View
import android.widget.ImageView

import com.zendalia.deviceinfo.ZendaLiaApplication
import com.zendalia.deviceinfo.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * With SupervisorJob, one failed load does not cancel the other loads in the scope.
 */
private val imageScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

internal fun loadPaymentImage(imageView: ImageView, imageUri: String, onResult: (Boolean) -> Unit = {}) {
    ViewedImageMemory.register(imageView)
    val generation = ViewedImageMemory.generation
    // If the same URI already shows a drawable, nothing is reloaded and onResult gets true.
    if (imageView.getTag(R.id.viewed_image_loaded_uri) == imageUri && imageView.drawable != null) {
        onResult(true)
        return
    }
    (imageView.getTag(R.id.viewed_image_loading_job) as? Job)?.cancel()
    imageView.setTag(R.id.viewed_image_loaded_uri, null)
    imageView.setTag(imageUri)
    imageView.setImageDrawable(null)
    val repository = (imageView.context.applicationContext as ZendaLiaApplication).appContainer.viewedImageRepository
    val detachFallback = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) = Unit
        override fun onViewDetachedFromWindow(view: View) {
            (view.getTag(R.id.viewed_image_loading_job) as? Job)?.cancel()
        }
    }
    imageView.addOnAttachStateChangeListener(detachFallback)
    val job = imageScope.launch {
        try {
            val bitmap = repository.load(imageUri)
            // A stale result is dropped without calling onResult.
            if (imageView.getTag() != imageUri || generation != ViewedImageMemory.generation) return@launch
            imageView.setImageBitmap(bitmap)
            if (bitmap != null) imageView.setTag(R.id.viewed_image_loaded_uri, imageUri)
            onResult(bitmap != null)
        } finally {
            // Runs in finally, so the listener is removed after success, cancellation or failure.
            imageView.removeOnAttachStateChangeListener(detachFallback)
        }
    }
    imageView.setTag(R.id.viewed_image_loading_job, job)
}

/** The same load for callers that use the image view as receiver. */
@JvmName("loadPaymentImageInto")
internal fun ImageView.loadPaymentImage(imageUri: String, onResult: (Boolean) -> Unit = {}) =
    loadPaymentImage(this, imageUri, onResult)
