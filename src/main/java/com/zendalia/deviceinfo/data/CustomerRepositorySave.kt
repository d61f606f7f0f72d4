package com.zendalia.deviceinfo.data

import android.net.Uri
import com.zendalia.deviceinfo.data.network.StoreCustomerPaymentMethodRequest

/**
 * Saves a store customer draft and returns the customer as read back from the API once every write
 * has finished.
 */
internal suspend fun CustomerRepository.saveCustomer(
    progress: CustomerSaveProgress?,
    draft: StoreCustomerSaveDraft,
): StoreCustomerDetail {
    // Progress is optional; when given, it is bound to the draft first so later steps can record
    // what is already done.
    progress?.bind(draft)
    val customerId = requirePortableId(draft.customerId)
    validateDraft(draft)
    // The current customer is fetched only to choose between a direct update and a change request.
    val preflight = api.storeCustomer(customerId = customerId)
    // Customers that need approval are saved as a change request instead of a direct update.
    if (preflight.requiresChangeApproval) {
        return savePublicCustomerChange(draft, progress)
    }
    // `use` closes the prepared images when the block ends, whether it returns or throws.
    return fileSynchronizer.prepareImages(draft, progress).use { images ->
        val paymentMethods = draft.paymentMethods.map { payment ->
            val qrFileKey = when {
                // A blank QR URI gives an empty file key, so nothing is uploaded.
                payment.qrUri.isBlank() -> ""
                // A remote URL already points at a stored file, so the original key is reused.
                isRemoteUrl(payment.qrUri) -> payment.originalQrFileKey
                else -> fileSynchronizer.uploadDerived(
                    customerId,
                    paymentPurpose(payment.method),
                    payment.method.lowercase(),
                    Uri.parse(payment.qrUri),
                    CustomerImagePurpose.PAYMENT_QR,
                    progress,
                    images,
                )
            }
            StoreCustomerPaymentMethodRequest(
                method = payment.method,
                payeeName = payment.payeeName.trim(),
                paymentInformation = payment.paymentInformation.trim(),
                qrFileKey = qrFileKey,
            )
        }

        // If progress already records the profile as saved, a retried save skips the update and
        // resumes at the image steps.
        if (progress?.profileSaved != true) {
            val request = draft.updateRequest(paymentMethods)
            val preparedRequest = api.prepareCustomerLocation(request)
            progress?.resolvedLocationAddress = preparedRequest.locationAddress?.address
            api.updateStoreCustomer(customerId, preparedRequest)
        }
        // Reached only after the update returns, so a failed update leaves the flag unset.
        progress?.profileSaved = true
        fileSynchronizer.synchronizeStoreImages(customerId, draft.originalImages, draft.images, progress, images)
        fileSynchronizer.synchronizeRemovedPaymentQrs(customerId, draft, progress)
        // Re-reads the customer so the result reflects every change above.
        mapDetail(api.storeCustomer(customerId))
    }
}

// Rejects, before any upload, a draft the server would refuse: a blank name, a payment method or
// an image slot given twice, an image outside slots 1 to 3, or a negative delivery setting.
internal fun validateDraft(draft: StoreCustomerSaveDraft) {
    require(draft.name.isNotBlank()) { "客户名称不能为空" }
    require(draft.paymentMethods.map { it.method }.distinct().size == draft.paymentMethods.size) { "收款方式重复" }
    require(draft.images.all { it.slot in 1..3 } && draft.images.map { it.slot }.distinct().size == draft.images.size) {
        "客户图片位置不正确"
    }
    require(
        (draft.deliveryIntervalDays ?: 1) > 0 &&
            (draft.boxesPerDelivery ?: 0L) >= 0L &&
            (draft.dailyExpectedProduction ?: 0L) >= 0L,
    ) { "送货设置不正确" }
}
