/*
 * Collects the commands for one customer change request and submits them as a single batch.
 * savePublicCustomerChange appends FILE_CONFIRM commands for new payment QR files, then one
 * PROFILE command, then the store image commands for slots 1 to 3, and finally FILE_DELETE
 * commands for dropped WECHAT or ALIPAY methods. stageCustomerChangeFile stages one local file and
 * appends its confirm command to the list it is given. The finished list is stored on progress, so
 * a later attempt can resend the same batch without staging again.
 */
package com.zendalia.deviceinfo.data

import android.net.Uri
import com.zendalia.deviceinfo.data.network.CustomerChangeCommand
import com.zendalia.deviceinfo.data.network.CustomerChangeFile
import com.zendalia.deviceinfo.data.network.FileUploadConfirmationRequest
import com.zendalia.deviceinfo.data.network.StoreCustomerPaymentMethodRequest
import java.util.UUID

/** Stages a file for review and records a FILE_CONFIRM command for it; returns the staged file key. */
internal suspend fun CustomerRepository.stageCustomerChangeFile(
    customer: String,
    purpose: String,
    slot: String,
    uri: String,
    commands: MutableList<CustomerChangeCommand>,
): String {
    // The confirm command copies the staged object key, hash, size and MIME type, and the returned
    // fileKey lets the caller refer to the file in its own request.
    val staged = fileSynchronizer.stageForReview(customer, purpose, slot, Uri.parse(uri))
    commands +=
        customerChangeCommand(
            "FILE_CONFIRM",
            CustomerChangeFile(
                purpose,
                slot,
                staged.fileKey,
                FileUploadConfirmationRequest(
                    staged.objectKey,
                    staged.objectHash,
                    staged.fileSize,
                    staged.mimeType,
                ),
            ),
        )
    return staged.fileKey
}

internal suspend fun CustomerRepository.savePublicCustomerChange(
    draft: StoreCustomerSaveDraft,
    progress: CustomerSaveProgress?,
): StoreCustomerDetail {
    // Resubmit the commands prepared by an earlier attempt instead of staging everything again.
    progress
        ?.reviewCommands
        ?.let { commands ->
            return mapDetail(api.submitCustomerChange(draft.customerId, commands, progress.reviewRequestId).effectiveCustomer())
        }
    val commands = mutableListOf<CustomerChangeCommand>()
    val savedPayments = draft.paymentMethods.map { method ->
        val fileKey =
            when {
                // A blank uri gives an empty key, a remote URL keeps the original key, and any
                // other uri is staged as a new file.
                method.qrUri.isBlank() -> ""
                method.qrUri.isRemoteUrl() -> method.originalQrFileKey
                else ->
                    stageCustomerChangeFile(
                        draft.customerId,
                        paymentPurpose(method.method),
                        method.method.lowercase(),
                        method.qrUri,
                        commands,
                    )
            }
        // The payee name and payment information are trimmed before they are sent.
        StoreCustomerPaymentMethodRequest(method.method, method.payeeName.trim(), method.paymentInformation.trim(), fileKey)
    }
    commands +=
        customerChangeCommand(
            "PROFILE",
            api.prepareCustomerLocation(draft.updateRequest(savedPayments)),
        )
    // If two images share a slot, associateBy keeps the last one.
    val originalStoreImages = draft.originalImages.associateBy { image -> image.slot }
    val submittedStoreImages = draft.images.associateBy { image -> image.slot }
    (1..3).forEach { slot ->
        val original = originalStoreImages[slot]
        val submitted = submittedStoreImages[slot]
        // For example, an image in slot 2 that has been removed yields FILE_DELETE for store-image
        // "2". A local uri whose originalFileKey differs from the original image's key is staged.
        // A remote or unchanged image adds no command.
        if (original != null && submitted == null) {
            commands +=
                customerChangeCommand(
                    "FILE_DELETE",
                    CustomerChangeFile("store-image", slot.toString()),
                )
        } else if (submitted != null && !submitted.uri.isRemoteUrl() && submitted.originalFileKey != original?.fileKey) {
            stageCustomerChangeFile(draft.customerId, "store-image", slot.toString(), submitted.uri, commands)
        }
    }
    listOf("WECHAT", "ALIPAY").forEach { method ->
        if (draft.paymentMethods.none { it.method == method }) {
            // A method that is missing from the draft gets a delete command only if it had an
            // original QR file key.
            val originalFileKey = draft.originalPaymentFileKey(method)
            if (originalFileKey.isNotBlank()) {
                commands +=
                    customerChangeCommand(
                        "FILE_DELETE",
                        CustomerChangeFile(
                            paymentPurpose(method),
                            method.lowercase(),
                        ),
                    )
            }
        }
    }
    // This is set before the call, so if submission fails, the next attempt takes the early return
    // and resends this exact list.
    progress?.reviewCommands = commands.toList()
    val response =
        api.submitCustomerChange(
            draft.customerId,
            commands,
            progress?.reviewRequestId ?: UUID.randomUUID().toString(),
        )
    return mapDetail(response.effectiveCustomer())
}
