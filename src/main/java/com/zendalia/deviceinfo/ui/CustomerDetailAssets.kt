/*
 * Builds the customer detail payment view and image carousel from a StoreCustomerDetail and turns
 * an edited payment view back into a draft. Both directions match stored payment methods to
 * PurchaseCustomerPaymentMethod by enum name. Each view's editing flag is set right after it is
 * built.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.net.Uri
import com.zendalia.deviceinfo.data.StoreCustomerDetail
import com.zendalia.deviceinfo.data.StoreCustomerPaymentMethod
import com.zendalia.deviceinfo.data.StoreCustomerPaymentMethodDraft
import com.zendalia.deviceinfo.data.StoreCustomerPaymentProfileDraft

/**
 * The default requestImage answers every image request straight away with null.
 */
fun createPurchaseCustomerPaymentDetails(
    context: Context,
    customer: StoreCustomerDetail,
    onFlashMessage: (message: Int, MessageType) -> Unit,
    onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    editing: Boolean = false,
    onDefaultMethodChange: ((PurchaseCustomerPaymentMethod) -> Unit)? = null,
    contactName: () -> String = { customer.contactName },
    onContactNameChanged: (String) -> Unit = {},
    requestImage: ((Uri?) -> Unit) -> Unit = { it(null) }
): PurchaseCustomerPaymentFieldView {
    // Keyed by method name; if two entries share a name, associateBy keeps the last one.
    val byMethod = customer.paymentMethods.associateBy { it.method }
    // A stored preferred method that is null or matches no enum name gives a null preferredMethod.
    val preferredMethod = PurchaseCustomerPaymentMethod.entries
        .firstOrNull { it.name == customer.preferredPaymentMethod }
    return PurchaseCustomerPaymentFieldView(
        context = context,
        preferredMethod = preferredMethod,
        wechatQrCodeUri = byMethod[PurchaseCustomerPaymentMethod.WECHAT.name]?.qrPublicUrl.orEmpty(),
        alipayQrCodeUri = byMethod[PurchaseCustomerPaymentMethod.ALIPAY.name]?.qrPublicUrl.orEmpty(),
        otherPaymentInformation = byMethod[PurchaseCustomerPaymentMethod.OTHER.name]?.paymentInformation.orEmpty(),
        contactName = contactName,
        contactFallback = { customer.summary.name },
        onContactNameChanged = onContactNameChanged,
        requestImage = requestImage,
        onFlashMessage = onFlashMessage,
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged,
        onDefaultMethodChange = onDefaultMethodChange
    ).also { it.setEditingEnabled(editing) }
}

/**
 * Copies each image's slot, file key and both URLs; the customer name is passed as a lambda, so it
 * is read when needed.
 */
internal fun createCustomerDetailImages(
    context: Context,
    customer: StoreCustomerDetail,
    editing: Boolean = false,
    requestImage: ((Uri?) -> Unit) -> Unit = { it(null) }
): StoreLogoCarouselView =
    StoreLogoCarouselView(context, customer.images.map { CustomerStoreImageData(it.slot, it.fileKey, it.thumbnailUrl, it.publicUrl) }, { customer.summary.name }, requestImage).also { it.setEditingEnabled(editing) }

/**
 * Returns null when collectValidatedData returns null, so nothing is built from input that failed
 * validation.
 */
fun PurchaseCustomerPaymentFieldView.collectPaymentProfile(original: List<StoreCustomerPaymentMethod>): StoreCustomerPaymentProfileDraft? {
    val data = collectValidatedData() ?: return null
    val methods = PurchaseCustomerPaymentMethod.entries.mapNotNull { method ->
        val existing = original.firstOrNull { it.method == method.name }
        // Only WECHAT and ALIPAY carry a QR image; every other method gets an empty URI.
        val qrUri = when (method) {
            PurchaseCustomerPaymentMethod.WECHAT -> data.wechatQrCodeUri
            PurchaseCustomerPaymentMethod.ALIPAY -> data.alipayQrCodeUri
            else -> ""
        }
        // Only OTHER carries free-text payment information.
        val info = if (method == PurchaseCustomerPaymentMethod.OTHER) data.otherPaymentInformation else ""
        // A method with both fields blank is left out of the draft; for example, clearing the
        // WeChat QR removes WECHAT from the list.
        if (qrUri.isBlank() && info.isBlank()) null
        else StoreCustomerPaymentMethodDraft(method.name, payeeName = existing?.payeeName.orEmpty(), paymentInformation = info, originalQrFileKey = existing?.qrFileKey.orEmpty(), qrUri = qrUri)
    }
    // A null selected method gives a null preferred method name.
    return StoreCustomerPaymentProfileDraft(data.method?.name, methods)
}
