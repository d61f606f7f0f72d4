/*
 * Groups a view and callbacks for a delivery profile, where each asynchronous action, such as
 * capturing a location or loading an order, reports back through a Result callback.
 *
 * Checks after a quick edit that a stored customer record holds every change the user asked for.
 * It compares three snapshots field by field: a field passes if the proposal left it as it was, or
 * if the saved copy holds the proposed value. Money amounts and coordinates compare with
 * compareTo, so 1.0 and 1.00 count as equal. QR codes go through a helper that looks at the form
 * of the proposed URI to choose the expected saved state. The first changed field missing from the
 * saved copy makes the result false.
 */
package com.zendalia.deviceinfo.ui

import android.view.View
import com.zendalia.deviceinfo.data.network.CustomerDeliveryOrderInfo
import java.math.BigDecimal

/**
 * Only the first five members are required; the nullable ones default to null, and viewLocation
 * and showHistory default to no-op lambdas.
 */
internal data class ManagedDeliveryProfileSupport(
    val history: View,
    val delete: () -> Unit,
    val capture: ((Result<ManagedCustomerLocation>) -> Unit) -> Unit,
    val loadOrder: (String, Int?, (Result<CustomerDeliveryOrderInfo>) -> Unit) -> Unit,
    val visibility: (Boolean) -> Unit,
    val restrictedProfile: Boolean = false,
    val confirmCapture: ((String, () -> Unit, (Result<ManagedCustomerLocation>) -> Unit) -> Unit)? = null,
    val viewLocation: (BigDecimal, BigDecimal) -> Unit = { _, _ -> },
    val saveInline: ((CustomerEditData, (Result<CustomerEditData>) -> Unit) -> Unit)? = null,
    val showHistory: () -> Unit = { },
    val creationGroup: (() -> Unit)? = null,
    val loadKeyboardPreference: (((Result<Boolean>) -> Unit) -> Unit)? = null
)

/**
 * Checks that every field changed in [proposed] relative to [original] was stored as requested in [saved].
 */
internal fun matchesManagedQuickEdit(
    original: CustomerEditData,
    proposed: CustomerEditData,
    saved: CustomerEditData
): Boolean {
    // The four automation flags are checked first with early returns. Each fails only when the
    // proposal changed the flag and the saved value differs from the proposal.
    if (proposed.autoDeliveryOrderEnabled != original.autoDeliveryOrderEnabled &&
        saved.autoDeliveryOrderEnabled != proposed.autoDeliveryOrderEnabled
    ) {
        return false
    }
    if (proposed.autoDeliveryEstimateEnabled != original.autoDeliveryEstimateEnabled &&
        saved.autoDeliveryEstimateEnabled != proposed.autoDeliveryEstimateEnabled
    ) {
        return false
    }
    if (proposed.autoPurchaseOrderEnabled != original.autoPurchaseOrderEnabled &&
        saved.autoPurchaseOrderEnabled != proposed.autoPurchaseOrderEnabled
    ) {
        return false
    }
    if (proposed.autoPurchaseProductionEnabled != original.autoPurchaseProductionEnabled &&
        saved.autoPurchaseProductionEnabled != proposed.autoPurchaseProductionEnabled
    ) {
        return false
    }
    // Most clauses read "unchanged or saved as proposed", with these exceptions. customerId and
    // isPurchaseCustomer must always match. A null storePaymentDefault always passes. The three
    // schedule fields pass only as a group, all unchanged or all saved. A deliveryOrderChange
    // needs the saved order at its target position and the proposed category. Location passes if
    // key and coordinates are unchanged, or if hasLocation and both coordinates match. Address
    // compares trimmed. The other-payee name is also waived when the proposal blanks both the
    // other payment information and the other QR URI.
    return (saved.customerId == proposed.customerId) &&
        (saved.isPurchaseCustomer == proposed.isPurchaseCustomer) &&
        (proposed.customerName == original.customerName || saved.customerName == proposed.customerName) &&
        (proposed.contactName == original.contactName || saved.contactName == proposed.contactName) &&
        (proposed.phoneNumber == original.phoneNumber || saved.phoneNumber == proposed.phoneNumber) &&
        (proposed.otherRemark == original.otherRemark || saved.otherRemark == proposed.otherRemark) &&
        (proposed.dailyExpectedProduction == original.dailyExpectedProduction ||
            saved.dailyExpectedProduction == proposed.dailyExpectedProduction) &&
        (proposed.totalDebt.compareTo(original.totalDebt) == 0 || saved.totalDebt.compareTo(proposed.totalDebt) == 0) &&
        (proposed.depositBalance.compareTo(original.depositBalance) == 0 ||
            saved.depositBalance.compareTo(proposed.depositBalance) == 0) &&
        (proposed.priceFluctuation.compareTo(original.priceFluctuation) == 0 ||
            saved.priceFluctuation.compareTo(proposed.priceFluctuation) == 0) &&
        (proposed.cumulativeBreakage.compareTo(original.cumulativeBreakage) == 0 ||
            saved.cumulativeBreakage.compareTo(proposed.cumulativeBreakage) == 0) &&
        (proposed.emptyBoxes == original.emptyBoxes || saved.emptyBoxes == proposed.emptyBoxes) &&
        (proposed.purchasePaymentMethod == original.purchasePaymentMethod ||
            saved.purchasePaymentMethod == proposed.purchasePaymentMethod) &&
        (proposed.storePaymentDefault == null || proposed.storePaymentDefault.matches(saved.storePaymentDefaultKey.orEmpty())) &&
        ((
            (proposed.purchaseOtherPayeeName.orEmpty() == original.purchaseOtherPayeeName.orEmpty()) ||
                    (
                        proposed.purchaseOtherPaymentInformation.isBlank() &&
                            proposed.purchaseOtherQrCodeUri.isBlank()
                        )
                    ) ||
            (
                saved.purchaseOtherPayeeName.orEmpty() ==
                    proposed.purchaseOtherPayeeName.orEmpty()
                )
            ) &&
        (proposed.purchaseOtherPaymentInformation == original.purchaseOtherPaymentInformation ||
            saved.purchaseOtherPaymentInformation == proposed.purchaseOtherPaymentInformation) &&
        sameManagedQuickQr(
            oldUri = original.purchaseWechatQrCodeUri,
            targetUri = proposed.purchaseWechatQrCodeUri,
            savedUri = saved.purchaseWechatQrCodeUri,
            oldKey = original.purchaseWechatQrFileKey,
            targetKey = proposed.purchaseWechatQrFileKey,
            savedKey = saved.purchaseWechatQrFileKey
        ) &&
        sameManagedQuickQr(
            oldUri = original.purchaseAlipayQrCodeUri,
            targetUri = proposed.purchaseAlipayQrCodeUri,
            savedUri = saved.purchaseAlipayQrCodeUri,
            oldKey = original.purchaseAlipayQrFileKey,
            targetKey = proposed.purchaseAlipayQrFileKey,
            savedKey = saved.purchaseAlipayQrFileKey
        ) &&
        sameManagedQuickQr(
            oldUri = original.purchaseOtherQrCodeUri,
            targetUri = proposed.purchaseOtherQrCodeUri,
            savedUri = saved.purchaseOtherQrCodeUri,
            oldKey = original.purchaseOtherQrFileKey,
            targetKey = proposed.purchaseOtherQrFileKey,
            savedKey = saved.purchaseOtherQrFileKey
        ) &&
        (proposed.purchaseWechatPayeeName == original.purchaseWechatPayeeName ||
            saved.purchaseWechatPayeeName == proposed.purchaseWechatPayeeName) &&
        (proposed.purchaseAlipayPayeeName == original.purchaseAlipayPayeeName ||
            saved.purchaseAlipayPayeeName == proposed.purchaseAlipayPayeeName) &&
        ((
            (proposed.storeImages == original.storeImages) ||
                proposed.storeImages.all { targetImage ->
                    saved.storeImages.any { savedImage ->
                        savedImage.slot == targetImage.slot && when {
                            // Images pass if the list is unchanged, or if each proposed image
                            // finds a saved image in its slot and the saved slot set equals the
                            // proposed one. A proposed image with a key needs that exact key
                            // saved.
                            targetImage.fileKey.isNotBlank() -> savedImage.fileKey == targetImage.fileKey
                            // A keyless proposed image passes if its slot received a non-blank key
                            // that differs from the original key for that slot. With no original
                            // image in that slot, the comparison is against null, so any non-blank
                            // key passes. A slot with neither key fails.
                            savedImage.fileKey.isNotBlank() -> savedImage.fileKey != original.storeImages
                                .firstOrNull { it.slot == targetImage.slot }
                                ?.fileKey
                            else -> false
                        }
                    }
                }
            ) &&
            (
                proposed.storeImages == original.storeImages ||
                    saved.storeImages.map { it.slot }.toSet() == proposed.storeImages.map { it.slot }.toSet()
                )
            ) &&
        (proposed.address == original.address ||
            saved.address.trim() == proposed.address.trim()) &&
        (proposed.categoryId == original.categoryId ||
            saved.categoryId == proposed.categoryId) &&
        (proposed.deliveryOrderChange?.let { move ->
            saved.deliveryOrder == move.targetPosition &&
                saved.categoryId == proposed.categoryId
        } ?: true) &&
        ((proposed.nextDeliveryDate == original.nextDeliveryDate &&
            proposed.deliveryIntervalDays == original.deliveryIntervalDays &&
            proposed.boxesPerDelivery == original.boxesPerDelivery) ||
            (saved.nextDeliveryDate == proposed.nextDeliveryDate &&
                saved.deliveryIntervalDays == proposed.deliveryIntervalDays &&
                saved.boxesPerDelivery == proposed.boxesPerDelivery)) &&
        ((proposed.locationTaskKey == original.locationTaskKey &&
            proposed.latitude == original.latitude &&
            proposed.longitude == original.longitude) ||
            (saved.hasLocation == proposed.hasLocation &&
                managedQuickCoordinatesMatch(saved.latitude, proposed.latitude) &&
                managedQuickCoordinatesMatch(saved.longitude, proposed.longitude)))
}

/**
 * Two nulls match and a single null fails. Otherwise compareTo ignores scale, so 30.5 matches
 * 30.50.
 */
private fun managedQuickCoordinatesMatch(first: BigDecimal?, second: BigDecimal?): Boolean {
    return if (first == null || second == null) {
        first == second
    } else {
        first.compareTo(second) == 0
    }
}

/**
 * Returns whether one QR slot was stored as proposed, based on what the proposed URI looks like.
 */
private fun sameManagedQuickQr(
    oldUri: String,
    targetUri: String,
    savedUri: String,
    oldKey: String,
    targetKey: String,
    savedKey: String
): Boolean {
    // When neither the URI nor the key changed, the slot passes whatever was saved.
    if (oldUri == targetUri && oldKey == targetKey) {
        return true
    }
    // A blank proposed URI means removal, so the saved URI and key must both be blank.
    if (targetUri.isBlank()) {
        return savedUri.isBlank() && savedKey.isBlank()
    }
    // An http(s) URI is judged by key alone. The saved key must be non-blank and equal to the
    // proposed key.
    if (targetUri.startsWith("https://") || targetUri.startsWith("http://")) {
        return savedKey.isNotBlank() && savedKey == targetKey
    }
    // For any other URI, both the saved URI and key must be non-blank, and the key must differ
    // from the original key.
    return savedUri.isNotBlank() && savedKey.isNotBlank() && savedKey != oldKey
}
