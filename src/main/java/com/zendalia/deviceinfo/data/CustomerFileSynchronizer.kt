/*
 * Brings a customer's store images and payment QR images on the server in line with an edited
 * draft, reusing staged preuploads where possible. Every call goes through one
 * CustomerImagePreuploads helper built from the same API, store id, processor and uploader. The
 * usual order is: prepareImages opens local sources for images that still need uploading, then
 * synchronizeStoreImages and synchronizeRemovedPaymentQrs apply the uploads and removals. Each
 * upload is keyed as customerId/purpose/slot/uri, so preparation, preupload lookup and progress
 * records all use the same string. An optional CustomerSaveProgress records finished slots,
 * removed QR methods and confirmed uploads, so a retried save skips work already done.
 */
package com.zendalia.deviceinfo.data

import android.net.Uri
import com.zendalia.deviceinfo.data.network.CustomerFileUploadAuthorizationRequest
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.FileUploadConfirmationRequest
import com.zendalia.deviceinfo.data.network.ObjectUploadSource
import com.zendalia.deviceinfo.data.network.QiniuUploadClient
import com.zendalia.deviceinfo.data.network.StoreFilePayload
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException

class CustomerFileSynchronizer(
    private val api: EggApiClient,
    private val expectedStoreId: String,
    private val imageProcessor: CustomerImageProcessor,
    private val uploader: QiniuUploadClient,
    private val viewedImages: ViewedImageRepository? = null
) {
    /**
     * Shares this synchronizer's collaborators, so files staged or preuploaded here are found
     * later by the same key strings that uploadDerived builds.
     */
    private val preuploads = CustomerImagePreuploads(api, expectedStoreId, imageProcessor, uploader)

    suspend fun stageForReview(
        customer: String,
        purpose: String,
        slot: String,
        uri: Uri
    ): StoreFilePayload = preuploads.stage(customer, purpose, slot, uri)

    fun prepareLocal(uri: Uri, purpose: CustomerImagePurpose) = preuploads.prepareLocal(uri, purpose)

    fun clearLocal() = preuploads.clearLocal()

    /**
     * Same preparation as stageForReview, but the result is discarded.
     */
    suspend fun preupload(
        customer: String,
        purpose: String,
        slot: String,
        uri: Uri
    ) {
        preuploads.prepare(customer, purpose, slot, uri)
    }

    fun prepareImages(
        draft: StoreCustomerSaveDraft,
        progress: CustomerSaveProgress?
    ): CustomerPreparedImages {
        // The prepared set receives both the processor and preuploads::takeLocal as sources. It
        // holds open image sources, so it is closed here if building fails; otherwise the caller
        // owns it and must close it.
        val images = CustomerPreparedImages(imageProcessor, preuploads::takeLocal)
        return try {
            val originalStore = draft.originalImages.associateBy(StoreCustomerImage::slot)
            draft.images.forEach { image ->
                if (progress?.completedStoreSlots?.contains(image.slot) == true) {
                    return@forEach
                }
                val original = originalStore[image.slot]
                // Unchanged slots are skipped; this includes an edited image with a null
                // originalFileKey in a slot that had no original image.
                if (image.originalFileKey == original?.fileKey) {
                    return@forEach
                }
                // Reaching this line means the slot changed, so a remote URL cannot be uploaded;
                // fail before any source is opened.
                if (isRemoteUrl(image.uri)) throw IllegalArgumentException("客户图片槽位状态不一致")
                val key = "${draft.customerId}/store-image/${image.slot}/${image.uri}"
                // Skip images that are already preuploaded or that were confirmed by an earlier
                // attempt of this save.
                if (preuploads.ready(key) || progress?.confirmedUpload(key) != null) {
                    return@forEach
                }
                images.prepare(
                    image.uri,
                    CustomerImagePurpose.STORE_IMAGE,
                    "第${image.slot}张店铺图片"
                )
            }
            draft.paymentMethods.forEach { payment ->
                if (payment.qrUri.isBlank() || isRemoteUrl(payment.qrUri)) return@forEach
                val key = "${draft.customerId}/${paymentPurpose(payment.method)}/${
                    payment.method.lowercase(Locale.ROOT)
                }/${payment.qrUri}"
                if (!preuploads.ready(key) && progress?.confirmedUpload(key) == null) {
                    images.prepare(
                        payment.qrUri,
                        CustomerImagePurpose.PAYMENT_QR,
                        if (payment.method == "WECHAT") "微信收款二维码" else "支付宝收款二维码"
                    )
                }
            }
            images
        } catch (error: Exception) {
            images.close()
            throw error
        }
    }

    suspend fun synchronizeStoreImages(
        customerId: String,
        original: List<StoreCustomerImage>,
        edited: List<StoreCustomerImageDraft>,
        progress: CustomerSaveProgress? = null,
        images: CustomerPreparedImages? = null
    ) {
        // Only slots 1 through 3 are reconciled; entries for other slots in either list are
        // ignored.
        val originalBySlot = original.associateBy(StoreCustomerImage::slot)
        val editedBySlot = edited.associateBy(StoreCustomerImageDraft::slot)
        (1..3).forEach { slot ->
            if (progress?.completedStoreSlots?.contains(slot) == true) return@forEach
            val originalImage = originalBySlot[slot]
            val image = editedBySlot[slot]
            when {
                // The slot had an image and the draft dropped it, so the server file is removed.
                originalImage != null && image == null -> {
                    api.removeCustomerFile(customerId, "store-image", slot.toString())
                }
                // Nothing to upload: the slot is empty in both lists, or the image is remote or
                // still has the original key. The two checks below reject a kept image with no
                // original, and a remote image whose key differs.
                image == null || isRemoteUrl(image.uri) || image.originalFileKey == originalImage?.fileKey -> {
                    if (image != null && originalImage == null) {
                        throw IllegalStateException("服务器图片缺少本地上传来源")
                    }
                    if (image != null && image.originalFileKey != originalImage?.fileKey) {
                        throw IllegalStateException("客户图片槽位状态不一致")
                    }
                }
                else -> uploadDerived(
                    customerId,
                    "store-image",
                    slot.toString(),
                    Uri.parse(image.uri),
                    CustomerImagePurpose.STORE_IMAGE,
                    progress,
                    images
                )
            }
            // Reached only when the branch did not throw, so a failed slot is retried on the next
            // attempt.
            progress?.completedStoreSlots?.add(slot)
        }
    }

    suspend fun synchronizeRemovedPaymentQrs(
        customerId: String,
        draft: StoreCustomerSaveDraft,
        progress: CustomerSaveProgress? = null
    ) {
        // Only a method that is missing from the draft but has an original file key is removed;
        // methods still present are kept or replaced elsewhere.
        val replacements = draft.paymentMethods.associateBy(StoreCustomerPaymentMethodDraft::method)
        listOf("WECHAT", "ALIPAY").forEach { method ->
            if (replacements[method] == null && originalPaymentFileKey(draft, method).isNotBlank()) {
                if (progress?.removedPaymentQrs?.contains(method) == true) return@forEach
                api.removeCustomerFile(
                    customerId,
                    paymentPurpose(method),
                    method.lowercase(Locale.ROOT)
                )
                // Recorded only after the removal call returns, so a failed removal is attempted
                // again on retry.
                progress?.removedPaymentQrs?.add(method)
            }
        }
    }

    suspend fun uploadDerived(
        customerId: String,
        purpose: String,
        slot: String,
        imageUri: Uri,
        imagePurpose: CustomerImagePurpose,
        progress: CustomerSaveProgress? = null,
        images: CustomerPreparedImages? = null
    ): String {
        val key = "$customerId/$purpose/$slot/$imageUri"
        if (progress == null) {
            return uploadDerivedUpload(key, images, imageUri, imagePurpose, customerId, purpose, slot)
        }
        // With progress, the upload runs through progress.uploaded under the same key that
        // prepareImages checks through confirmedUpload.
        return progress.uploaded(key) {
            uploadDerivedUpload(key, images, imageUri, imagePurpose, customerId, purpose, slot)
        }
    }

    private suspend fun uploadDerivedUpload(
        key: String,
        images: CustomerPreparedImages?,
        imageUri: Uri,
        imagePurpose: CustomerImagePurpose,
        customerId: String,
        purpose: String,
        slot: String
    ): String {
        // A confirmed preupload takes priority, and its file key is returned without uploading
        // again.
        preuploads.confirm(key)?.let { return it }
        if (images != null) {
            // The prepared set keeps ownership of this source; only a source opened just below is
            // closed here, by use.
            return uploadFresh(customerId, purpose, slot, images.source(imageUri, imagePurpose))
        }
        return imageProcessor.prepare(imageUri, imagePurpose).use { source ->
            uploadFresh(customerId, purpose, slot, source)
        }
    }

    private suspend fun uploadFresh(
        customerId: String,
        purpose: String,
        slot: String,
        source: ObjectUploadSource
    ): String {
        // Each attempt sends a new random request id with its authorization request.
        val requestId = UUID.randomUUID().toString()
        val authorization = api.requestCustomerFileUpload(
            customerId,
            purpose,
            slot,
            CustomerFileUploadAuthorizationRequest(
                requestId,
                source.mimeType,
                source.fileSize
            )
        )
        // Checked after authorization because the limit comes from the server; an oversized source
        // fails before any bytes are uploaded.
        if (source.fileSize > authorization.maximumFileSizeBytes) {
            throw IllegalArgumentException("客户图片超过服务端限制")
        }
        val uploaded = uploader.upload(source, authorization, "customer")
        val payload = api.confirmCustomerFileUpload(
            customerId,
            purpose,
            slot,
            authorization.fileKey,
            FileUploadConfirmationRequest(
                uploaded.key,
                uploaded.hash,
                uploaded.fileSize,
                uploaded.mimeType
            )
        )
        // The confirmation counts only if it names this synchronizer's store and reports ACTIVE;
        // otherwise the key is not returned.
        if (payload.storeId != expectedStoreId || payload.status != "ACTIVE") {
            throw IllegalArgumentException("服务端尚未确认客户图片")
        }
        // Importing into the viewed image cache is best effort; only cancellation propagates.
        try {
            viewedImages?.importUpload(payload.publicUrl, source)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
        }
        // The returned key comes from the confirmation payload, not from the authorization.
        return payload.fileKey
    }

}
