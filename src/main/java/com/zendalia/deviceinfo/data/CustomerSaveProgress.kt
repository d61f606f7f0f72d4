/*
 * Tracks one customer save attempt so a retry can skip finished steps. Uploads are cached by key,
 * finished store slots and removed payment QRs are recorded, and the review id stays fixed per
 * instance.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.CustomerChangeCommand
import java.util.UUID

class CustomerSaveProgress {
    private var draft: StoreCustomerSaveDraft? = null
    private val uploads = mutableMapOf<String, String>()
    val completedStoreSlots = mutableSetOf<Int>()
    val removedPaymentQrs = mutableSetOf<String>()
    var profileSaved = false
    val reviewRequestId: String = UUID.randomUUID().toString()
    var reviewCommands: List<CustomerChangeCommand>? = null
    var resolvedLocationAddress: String? = null

    val hasConfirmedChanges: Boolean
        get() = profileSaved || uploads.isNotEmpty() || completedStoreSlots.isNotEmpty()

    fun bind(value: StoreCustomerSaveDraft) {
        // Binding an equal draft again is allowed, but a different draft throws.
        require(draft == null || draft == value) { "保存中的客户资料已经变化" }
        draft = value
    }

    // Runs the upload only once per key and reuses the stored result afterwards.
    suspend fun uploaded(key: String, upload: suspend () -> String): String {
        uploads[key]?.let { return it }
        // A failing upload stores nothing, so the next call runs it again.
        return upload().also { uploads[key] = it }
    }

    fun confirmedUpload(key: String): String? = uploads[key]

    /**
     * Only the uploads carry over. The copy gets a new review request id and empty slots, flags
     * and commands.
     */
    fun afterConflictReview(): CustomerSaveProgress =
        CustomerSaveProgress().also { it.uploads.putAll(uploads) }
}

/*
 * Checks whether a customer detail read back from the server reflects a save draft. Text fields
 * are compared trimmed, and decimal balances use compareTo rather than equality. QR file keys are
 * predicted from uploads that the progress records as confirmed.
 */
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
        !confirmedStorePaymentDefault.matches(current.storePaymentDefaultKey.orEmpty())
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
