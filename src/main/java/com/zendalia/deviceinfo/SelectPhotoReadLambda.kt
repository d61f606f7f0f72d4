/*
 * Reads a picked image Uri into bytes: CustomerImageProcessor prepares it as operating-loss
 * evidence, then the prepared source's stream is read whole.
 */
package com.zendalia.deviceinfo

import android.net.Uri

import com.zendalia.deviceinfo.data.CustomerImageProcessor
import com.zendalia.deviceinfo.data.CustomerImagePurpose

internal class SelectPhotoReadLambda(
    private val activity: StoreOperatingLossActivity,
    private val uri: Uri
) {
    operator fun invoke(): ByteArray {
            // Both the prepared source and its stream are closed by use, even when reading throws.
            return CustomerImageProcessor(
                activity.contentResolver,
                activity.cacheDir
            ).prepare(uri, CustomerImagePurpose.OPERATING_LOSS_EVIDENCE).use { source ->
                source.openStream(activity.contentResolver).use { it.readBytes() }
            }
        }
}
