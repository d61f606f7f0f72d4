/*
 * Checks whether a customer detail read back from the server reflects a save draft. Text fields
 * are compared trimmed, and decimal balances use compareTo rather than equality. QR file keys are
 * predicted from uploads that the progress records as confirmed.
 */
package com.zendalia.deviceinfo.data

internal fun StoreCustomerSaveDraft.matchesConfirmedProfile(
    current: StoreCustomerDetail,
    progress: CustomerSaveProgress,
): Boolean {
    // The stored profile version must be strictly newer than the draft's expected version. A
    // stored address that differs from the typed one still matches only if its source is LOCATION,
    // it equals the address resolved during this save, and it equals the stored location address.
    if (
        current.summary.id != customerId ||
        current.summary.profileVersion <= expectedProfileVersion ||
        current.summary.name != name.trim() ||
        current.summary.groupId != groupId ||
        current.contactName != contactName.trim() ||
        current.contactPhone != contactPhone.trim() ||
        (current.address != address.trim() && (
            current.addressSource != "LOCATION" ||
                current.address != progress.resolvedLocationAddress ||
                current.locationAddress != current.address
            )) ||
        current.latitude != latitude ||
        current.longitude != longitude ||
        current.summary.amountBalance.compareTo(amountBalance) != 0 ||
        current.summary.depositBalance.compareTo(depositBalance) != 0 ||
        current.summary.emptyBoxBalance != emptyBoxBalance ||
        current.priceFluctuation.compareTo(priceFluctuation) != 0 ||
        current.settlementMethod != settlementMethod.trim() ||
        current.deliveryIntervalDays != deliveryIntervalDays ||
        current.boxesPerDelivery != boxesPerDelivery ||
        current.dailyExpectedProduction != dailyExpectedProduction ||
        current.preferredPaymentMethod != preferredPaymentMethod ||
        current.userRemark != userRemark.trim() ||
        current.paymentMethods.size != paymentMethods.size
    ) {
        return false
    }
    val confirmedStorePaymentDefault = storePaymentDefault
    if (confirmedStorePaymentDefault != null &&
        !confirmedStorePaymentDefault.matches(current.storePaymentDefaultKey)
    ) {
        return false
    }
    return paymentMethods.all { draft ->
        val confirmedMethod = current.paymentMethods.firstOrNull { it.method == draft.method } ?: return false
        // A blank URI expects an empty key. A remote URL expects the method's original key. A
        // local URI expects a confirmed upload under a key such as 7/<purpose>/alipay/<uri>; if
        // none exists, the whole check returns false.
        val expectedQrFileKey = when {
            draft.qrUri.isBlank() -> ""
            draft.qrUri.isRemoteUrl() -> draft.originalQrFileKey
            else -> {
                val uploadKey = "$customerId/${draft.method.paymentPurpose()}/${draft.method.lowercase()}/${draft.qrUri}"
                progress.confirmedUpload(uploadKey) ?: return false
            }
        }
        confirmedMethod.payeeName == draft.payeeName.trim() &&
            confirmedMethod.paymentInformation == draft.paymentInformation.trim() &&
            confirmedMethod.qrFileKey == expectedQrFileKey
    }
}
