/*
 * Caches one prepared upload source per URI and purpose so that a repeated image is processed only
 * once, and releases all of them together on close.
 */
package com.zendalia.deviceinfo.data

import android.net.Uri
import com.zendalia.deviceinfo.data.network.ObjectUploadSource
import java.io.Closeable
import java.util.concurrent.CancellationException

/** Holds prepared upload sources keyed by image URI and purpose; closing releases all of them. */
class CustomerPreparedImages(
    private val processor: CustomerImageProcessor,
    private val takePrepared: ((String, CustomerImagePurpose) -> ObjectUploadSource?)? = null,
) : Closeable {
    private val sources = linkedMapOf<Pair<String, CustomerImagePurpose>, ObjectUploadSource>()

    fun prepare(uri: String, purpose: CustomerImagePurpose, label: String) {
        val key = uri to purpose
        if (key in sources) return
        try {
            // A source from the takePrepared hook wins; the processor runs when there is no hook or
            // the hook has no source for this image.
            sources[key] = takePrepared?.invoke(uri, purpose)
                ?: processor.prepare(Uri.parse(uri), purpose)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw CustomerImagePreparationException(label, error)
        }
    }

    /**
     * Looks up by the URI's string form, so prepare must first have been called with that same
     * string.
     */
    fun source(uri: Uri, purpose: CustomerImagePurpose): ObjectUploadSource =
        sources[uri.toString() to purpose]
            ?: throw IllegalArgumentException("客户图片尚未完成预处理")

    override fun close() {
        sources.values.forEach(ObjectUploadSource::close)
        sources.clear()
    }
}
