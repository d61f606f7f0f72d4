/*
 * Builds the save draft of a customer from its current detail, so an edit repeats every value the
 * server already holds and changes only what the page edited: mergeProfileDraft lays a profile
 * draft over the detail, mergePaymentMethodDraft puts one payment method in place. Saved QR codes
 * and images keep their public URL as the draft's URI, which the save path treats as already on
 * the server. Also the request helpers these drafts need: the location pair, plain decimals and
 * the commands of a change request.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.CustomerChangeCommand
import com.zendalia.deviceinfo.data.network.StoreCustomerLocationPayload
import java.math.BigDecimal
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

/**
 * Copies every field the detail holds, including the profile and balance versions it was read at.
 * The payment methods and images are also kept unchanged beside their editable copies, so the save
 * path can tell what changed.
 */
private fun StoreCustomerDetail.toSaveDraft(): StoreCustomerSaveDraft = StoreCustomerSaveDraft(
    customerId = summary.id,
    groupId = summary.groupId,
    name = summary.name,
    contactName = contactName,
    contactPhone = contactPhone,
    address = address,
    latitude = latitude,
    longitude = longitude,
    amountBalance = summary.amountBalance,
    emptyBoxBalance = summary.emptyBoxBalance,
    depositBalance = summary.depositBalance,
    priceFluctuation = priceFluctuation,
    settlementMethod = settlementMethod,
    deliveryIntervalDays = deliveryIntervalDays,
    boxesPerDelivery = boxesPerDelivery,
    dailyExpectedProduction = dailyExpectedProduction,
    preferredPaymentMethod = preferredPaymentMethod,
    paymentMethods = paymentMethods.map {
        StoreCustomerPaymentMethodDraft(it.method, it.payeeName, it.paymentInformation, it.qrFileKey, it.qrPublicUrl)
    },
    originalPaymentMethods = paymentMethods,
    images = images.map { StoreCustomerImageDraft(it.slot, it.fileKey, it.publicUrl) },
    originalImages = images,
    userRemark = userRemark,
    expectedProfileVersion = summary.profileVersion,
    expectedBalanceVersion = summary.balanceVersion,
    nextDeliveryDate = nextDeliveryDate,
    autoDeliveryOrderEnabled = autoDeliveryOrderEnabled,
    autoDeliveryEstimateEnabled = autoDeliveryEstimateEnabled,
    autoPurchaseOrderEnabled = autoPurchaseOrderEnabled,
    autoPurchaseProductionEnabled = autoPurchaseProductionEnabled,
)

/**
 * Values the profile draft does not carry come from the detail. A null images list or a null
 * payment profile means that part was not edited, and the detail's values stay.
 */
fun StoreCustomerDetail.mergeProfileDraft(profile: StoreCustomerProfileDraft): StoreCustomerSaveDraft {
    val base = toSaveDraft()
    // locationChanged compares against the detail's own coordinates. A change of either
    // coordinate, including from null to a value, marks the location as changed.
    return base.copy(
        contactName = profile.contactName,
        contactPhone = profile.contactPhone,
        address = profile.address,
        latitude = profile.latitude,
        longitude = profile.longitude,
        locationChanged = profile.latitude != latitude || profile.longitude != longitude,
        deliveryIntervalDays = profile.deliveryIntervalDays,
        boxesPerDelivery = profile.boxesPerDelivery,
        dailyExpectedProduction = profile.dailyExpectedProduction,
        userRemark = profile.userRemark,
        deliveryOrderChange = profile.deliveryOrderChange,
        images = profile.images ?: base.images,
        preferredPaymentMethod = profile.paymentProfile?.preferredMethod ?: base.preferredPaymentMethod,
        paymentMethods = profile.paymentProfile?.methods ?: base.paymentMethods,
        addressEdited = profile.addressEdited,
        locationAddress = profile.locationAddress,
    )
}

/**
 * The JvmName gives Java callers a static function name distinct from the extension.
 */
@JvmName("mergeProfileDraftOf")
fun mergeProfileDraft(original: StoreCustomerDetail, profile: StoreCustomerProfileDraft): StoreCustomerSaveDraft =
    original.mergeProfileDraft(profile)

/**
 * The new method replaces any entry with the same method and is appended at the end: [WECHAT,
 * ALIPAY] merged with a new WECHAT gives [ALIPAY, WECHAT]. A null contactName keeps the detail's
 * name, and setAsPreferred false keeps the current preferred method.
 */
fun StoreCustomerDetail.mergePaymentMethodDraft(
    paymentMethod: StoreCustomerPaymentMethodDraft,
    setAsPreferred: Boolean,
    contactName: String? = null,
): StoreCustomerSaveDraft {
    val base = toSaveDraft()
    return base.copy(
        contactName = contactName ?: base.contactName,
        paymentMethods = base.paymentMethods.filterNot { it.method == paymentMethod.method } + paymentMethod,
        preferredPaymentMethod = if (setAsPreferred) paymentMethod.method else base.preferredPaymentMethod,
    )
}

/**
 * Both coordinates are needed; if either is missing, no location is sent.
 */
internal fun locationPayload(draft: StoreCustomerSaveDraft): StoreCustomerLocationPayload? {
    val latitude = draft.latitude ?: return null
    val longitude = draft.longitude ?: return null
    return StoreCustomerLocationPayload(latitude.toPlainString(), longitude.toPlainString())
}

/**
 * stripTrailingZeros alone could give exponent form. 12.500 becomes "12.5", and 100 becomes 1E+2,
 * which toPlainString writes as "100".
 */
internal fun BigDecimal.toApiDecimal(): String = stripTrailingZeros().toPlainString()

/**
 * Null properties are left out of the encoded JSON, while properties still at their default values
 * are written out.
 */
@PublishedApi
internal val customerChangeJson = Json { explicitNulls = false; encodeDefaults = true }

/**
 * Reified T lets each call site find the serializer for the payload's declared type. A type with
 * no serializer throws at encoding time.
 */
internal inline fun <reified T> customerChangeCommand(operation: String, payload: T): CustomerChangeCommand =
    CustomerChangeCommand(operation, customerChangeJson.encodeToJsonElement(payload))
