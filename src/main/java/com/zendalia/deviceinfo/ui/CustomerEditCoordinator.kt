/*
 * Converts customer records from the data layer into the list-row and edit-form UI models, and
 * turns an edited form back into a save draft. Group ids become string category ids on the way in,
 * and customerGroupIdOrNull parses them back using the customer type's prefix. Building the save
 * draft needs the original StoreCustomerDetail: it supplies the existing images and payment
 * methods, the baseline for the breakage comparison and a fallback OTHER payee name. Count fields
 * are narrowed to Int through require, so bad server values throw IllegalArgumentException instead
 * of being truncated. The two list helpers replace or append summaries by customerId.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.StoreCustomerDetail
import com.zendalia.deviceinfo.data.StoreCustomerImageDraft
import com.zendalia.deviceinfo.data.StoreCustomerPaymentMethodDraft
import com.zendalia.deviceinfo.data.StoreCustomerSaveDraft
import com.zendalia.deviceinfo.data.StoreCustomerSummary
import com.zendalia.deviceinfo.data.network.CustomerLocationAddressPayload

/**
 * A null groupId maps to the "ungrouped" category. A non-null one also needs customerType to name
 * a CustomerBusinessType constant, or valueOf throws. Counts of zero, below zero or above
 * Int.MAX_VALUE also throw, for example boxesPerDelivery = 0.
 */
internal fun StoreCustomerSummary.toCustomerSummary(): CustomerSummary =
    CustomerSummary(
        customerId = id,
        customerName = name,
        categoryId = groupId?.let { managedCustomerCategoryId(customerBusinessType(), it.toLong()) } ?: "ungrouped",
        lastOrderDate = lastOrderDate,
        hasLocation = hasLocation,
        totalDebt = amountBalance,
        orderQuantity = orderQuantity,
        emptyBoxes = emptyBoxBalance,
        deliveryIntervalDays = deliveryIntervalDays,
        boxesPerDelivery = boxesPerDelivery?.toIntExact("每次送货箱数"),
        dailyExpectedProduction = dailyExpectedProduction?.toIntExact("每日预计产量"),
        depositBalance = depositBalance,
        profileVersion = profileVersion,
        balanceVersion = balanceVersion,
        pendingDeliveryTask = pendingDeliveryTask?.let {
            // The priority string must match a DeliveryCustomerPriority constant name exactly, or
            // valueOf throws and the whole summary conversion fails.
            PendingCustomerDeliveryTaskSummary(
                taskKey = it.taskKey,
                assignedEmployeeName = it.assignedEmployeeName,
                assignedUserId = it.assignedUserId,
                estimatedBoxes = it.estimatedBoxes,
                scheduledDate = it.scheduledDate,
                priority = DeliveryCustomerPriority.valueOf(it.priority),
                version = it.version,
                canCancel = it.canCancel,
                groupShared = it.groupShared
            )
        },
        pendingPurchaseTask = pendingPurchaseTask?.let {
            // Unlike the delivery task, this carries a remark and has no priority or groupShared
            // flag.
            PendingCustomerPurchaseTaskSummary(
                taskKey = it.taskKey,
                assignedEmployeeName = it.assignedEmployeeName,
                assignedUserId = it.assignedUserId,
                estimatedBoxes = it.estimatedBoxes,
                scheduledDate = it.scheduledDate,
                remark = it.remark,
                version = it.version,
                canCancel = it.canCancel
            )
        },
        deliveryOrder = deliveryOrder,
        responsibleEmployeeNames = responsibleEmployeeNames,
        hasPendingCollection = hasPendingCollection,
        canEmployeeCollect = canEmployeeCollect
    )

/**
 * The business type and category display names and the set of other customers' names come from the
 * caller. This function only copies them. creationDraft becomes isInlineCreation and defaults to
 * false for existing customers.
 */
internal fun StoreCustomerDetail.toCustomerEditData(
    businessTypeName: String,
    categoryName: String,
    otherCustomerNames: Set<String>,
    creationDraft: Boolean = false
): CustomerEditData {
    // If the list holds two entries for the same method, associateBy keeps the later one. For
    // example, two WECHAT entries leave only the second visible here.
    val paymentMethodModels = paymentMethods.associateBy { it.method }
    // A method absent from the detail gives null here, so its text fields below fall back to empty
    // strings through orEmpty.
    val wechatPayment = paymentMethodModels["WECHAT"]
    val alipayPayment = paymentMethodModels["ALIPAY"]
    val otherPayment = paymentMethodModels["OTHER"]
    // purchaseOtherPayeeName alone stays nullable, which lets configuredPaymentDrafts fall back to
    // the original OTHER payee. preferredPaymentMethod must name a PurchaseCustomerPaymentMethod
    // constant, or valueOf throws.
    return CustomerEditData(
        customerId = summary.id,
        customerName = summary.name,
        businessTypeName = businessTypeName,
        isPurchaseCustomer = summary.customerType == "PURCHASE",
        categoryId = summary.groupId?.let { managedCustomerCategoryId(summary.customerBusinessType(), it.toLong()) } ?: "ungrouped",
        categoryName = categoryName,
        contactName = contactName,
        storeImages = images.map { image ->
            CustomerStoreImageData(
                slot = image.slot,
                fileKey = image.fileKey,
                thumbnailUri = image.thumbnailUrl,
                previewUri = image.publicUrl
            )
        },
        phoneNumber = contactPhone,
        address = address,
        totalDebt = summary.amountBalance,
        depositBalance = summary.depositBalance,
        priceFluctuation = priceFluctuation,
        cumulativeBreakage = cumulativeBreakage,
        emptyBoxes = summary.emptyBoxBalance,
        settlementMethod = settlementMethod,
        deliveryIntervalDays = deliveryIntervalDays,
        boxesPerDelivery = boxesPerDelivery?.toIntExact("每次送货箱数"),
        dailyExpectedProduction = dailyExpectedProduction?.toIntExact("每日预计产量"),
        purchasePaymentMethod = preferredPaymentMethod?.let { PurchaseCustomerPaymentMethod.valueOf(it) },
        purchaseWechatPayeeName = wechatPayment?.payeeName.orEmpty(),
        purchaseWechatQrCodeUri = wechatPayment?.qrPublicUrl.orEmpty(),
        purchaseWechatQrFileKey = wechatPayment?.qrFileKey.orEmpty(),
        purchaseAlipayPayeeName = alipayPayment?.payeeName.orEmpty(),
        purchaseAlipayQrCodeUri = alipayPayment?.qrPublicUrl.orEmpty(),
        purchaseAlipayQrFileKey = alipayPayment?.qrFileKey.orEmpty(),
        purchaseOtherPaymentInformation = otherPayment?.paymentInformation.orEmpty(),
        otherRemark = userRemark,
        hasLocation = summary.hasLocation,
        latitude = latitude,
        longitude = longitude,
        profileVersion = summary.profileVersion,
        balanceVersion = summary.balanceVersion,
        otherCustomerNames = otherCustomerNames,
        deliveryOrder = summary.deliveryOrder,
        nextDeliveryDate = nextDeliveryDate,
        lastPaymentDate = lastPaymentDate,
        addressSource = addressSource,
        lastPaymentMethodName = lastPaymentMethodName,
        lastPaymentAmount = lastPaymentAmount,
        lastPurchaseDate = lastPurchaseDate,
        purchaseOtherQrFileKey = otherPayment?.qrFileKey.orEmpty(),
        purchaseOtherQrCodeUri = otherPayment?.qrPublicUrl.orEmpty(),
        creationDraft = creationDraft,
        purchaseOtherPayeeName = otherPayment?.payeeName,
        storePaymentDefaultKey = storePaymentDefaultKey,
        autoDeliveryOrderEnabled = autoDeliveryOrderEnabled,
        autoDeliveryEstimateEnabled = autoDeliveryEstimateEnabled,
        autoPurchaseOrderEnabled = autoPurchaseOrderEnabled,
        autoPurchaseProductionEnabled = autoPurchaseProductionEnabled
    )
}

/**
 * original should be the detail this form was loaded from, since its images, payment methods and
 * breakage are sent as the baseline. The category must belong to the original's customer type, or
 * customerGroupIdOrNull throws. Purchase customers send only the purchase automation flags, and
 * all others send only the delivery flags, with the unused pair set to null. Int counts are
 * widened back to Long.
 */
internal fun CustomerEditData.toStoreCustomerSaveDraft(
    original: StoreCustomerDetail
): StoreCustomerSaveDraft =
    StoreCustomerSaveDraft(
        customerId = customerId,
        groupId = customerGroupIdOrNull(categoryId, original.summary.customerBusinessType()),
        name = customerName,
        contactName = contactName,
        contactPhone = phoneNumber,
        address = address,
        latitude = latitude,
        longitude = longitude,
        amountBalance = totalDebt,
        emptyBoxBalance = emptyBoxes,
        depositBalance = depositBalance,
        priceFluctuation = priceFluctuation,
        settlementMethod = settlementMethod,
        deliveryIntervalDays = deliveryIntervalDays,
        boxesPerDelivery = boxesPerDelivery?.toLong(),
        dailyExpectedProduction = dailyExpectedProduction?.toLong(),
        preferredPaymentMethod = purchasePaymentMethod?.name,
        paymentMethods = configuredPaymentDrafts(original),
        originalPaymentMethods = original.paymentMethods,
        images = storeImages.map { image ->
            StoreCustomerImageDraft(
                slot = image.slot,
                originalFileKey = image.fileKey,
                uri = image.previewUri
            )
        },
        originalImages = original.images,
        userRemark = otherRemark,
        expectedProfileVersion = profileVersion,
        expectedBalanceVersion = balanceVersion,
        deliveryOrderChange = deliveryOrderChange,
        // Only sent when the breakage value was actually changed.
        cumulativeBreakage = cumulativeBreakage.takeIf {
            // An unchanged value becomes null through takeIf, so the draft leaves breakage out
            // instead of resending the same number.
            it.compareTo(original.cumulativeBreakage) != 0
        },
        locationTaskKey = locationTaskKey,
        nextDeliveryDate = nextDeliveryDate,
        storePaymentDefault = storePaymentDefault,
        autoDeliveryOrderEnabled = if (isPurchaseCustomer) null else autoDeliveryOrderEnabled,
        autoDeliveryEstimateEnabled = if (isPurchaseCustomer) null else autoDeliveryEstimateEnabled,
        autoPurchaseOrderEnabled = if (isPurchaseCustomer) autoPurchaseOrderEnabled else null,
        autoPurchaseProductionEnabled = if (isPurchaseCustomer) autoPurchaseProductionEnabled else null,
        addressEdited = addressEdited,
        locationAddress = locationAddress?.let { selectedAddress ->
            val selectedLatitude = latitude
            // The coordinates are copied into locals so the null check below smart-casts them. A
            // selected address without both coordinates sends no location payload at all.
            val selectedLongitude = longitude
            if (selectedLatitude == null || selectedLongitude == null) {
                null
            } else {
                // toPlainString writes the coordinates as plain decimal text. The address is the
                // one picked with the location, not the free-text address field.
                CustomerLocationAddressPayload(
                    latitude = selectedLatitude.toPlainString(),
                    longitude = selectedLongitude.toPlainString(),
                    address = selectedAddress
                )
            }
        }
    )

// Builds drafts only for payment methods that have a QR code or, for OTHER, some payment information.
private fun CustomerEditData.configuredPaymentDrafts(
    original: StoreCustomerDetail
): List<StoreCustomerPaymentMethodDraft> =
    buildList {
        // A WeChat payee name without a QR code is dropped, because only a non-blank QR URI
        // creates the draft.
        if (purchaseWechatQrCodeUri.isNotBlank()) {
            add(
                StoreCustomerPaymentMethodDraft(
                    method = "WECHAT",
                    payeeName = purchaseWechatPayeeName,
                    paymentInformation = "",
                    originalQrFileKey = purchaseWechatQrFileKey,
                    qrUri = purchaseWechatQrCodeUri
                )
            )
        }
        // Same rule as WeChat: a blank Alipay QR URI means no ALIPAY entry is sent, whatever the
        // payee name.
        if (purchaseAlipayQrCodeUri.isNotBlank()) {
            add(
                StoreCustomerPaymentMethodDraft(
                    method = "ALIPAY",
                    payeeName = purchaseAlipayPayeeName,
                    paymentInformation = "",
                    originalQrFileKey = purchaseAlipayQrFileKey,
                    qrUri = purchaseAlipayQrCodeUri
                )
            )
        }
        // OTHER counts as configured with either text or a QR code. A null payee name falls back
        // to the original's first OTHER entry, then to an empty string. With duplicate OTHER
        // entries this picks the first one, while toCustomerEditData shows the last.
        if (purchaseOtherPaymentInformation.isNotBlank() || purchaseOtherQrCodeUri.isNotBlank()) {
            add(
                StoreCustomerPaymentMethodDraft(
                    method = "OTHER",
                    payeeName = purchaseOtherPayeeName
                        ?: original.paymentMethods.firstOrNull { it.method == "OTHER" }?.payeeName.orEmpty(),
                    paymentInformation = purchaseOtherPaymentInformation,
                    originalQrFileKey = purchaseOtherQrFileKey,
                    qrUri = purchaseOtherQrCodeUri
                )
            )
        }
    }

/**
 * valueOf throws IllegalArgumentException when customerType is not the exact name of a
 * CustomerBusinessType constant.
 */
private fun StoreCustomerSummary.customerBusinessType(): CustomerBusinessType =
    CustomerBusinessType.valueOf(customerType)

/**
 * Delegates to the summary, so the detail's type always comes from summary.customerType.
 */
private fun StoreCustomerDetail.customerBusinessType(): CustomerBusinessType =
    summary.customerBusinessType()

internal fun customerGroupIdOrNull(
    categoryId: String,
    type: CustomerBusinessType
): String? {
    // The two catch-all category ids mean no group, so the draft sends a null groupId.
    if (categoryId == "ungrouped" || categoryId == "all-customers") return null
    // The type name is lowercased, so a PURCHASE customer expects ids like "purchase-group-12",
    // which return "12" as a string.
    val prefix = "${type.name.lowercase()}-group-"
    // A category id built for another type fails here with the mismatch message and does not save
    // under the wrong group.
    require(categoryId.startsWith(prefix)) { "客户分组与客户类型不一致" }
    // The remainder must parse as a positive Long. "purchase-group-0" and "purchase-group-x" both
    // throw, but the returned id stays a String.
    return categoryId.removePrefix(prefix).also { id ->
        require(id.toLongOrNull()?.let { it > 0L } == true) { "客户分组编号不正确" }
    }
}

// Accepts only positive values that fit into an Int.
private fun Long.toIntExact(fieldName: String): Int {
    // A value of 3_000_000_000 throws IllegalArgumentException, with the given field name in the
    // message. After this check, toInt cannot wrap around.
    require(this in 1L..Int.MAX_VALUE) { "$fieldName 超出客户端显示范围" }
    return toInt()
}

/**
 * Order is kept, and every entry with a matching id is replaced. If nothing matches, the result
 * equals the input.
 */
internal fun List<CustomerSummary>.replaceCustomer(updated: CustomerSummary): List<CustomerSummary> =
    map { customer -> if (customer.customerId == updated.customerId) updated else customer }

/**
 * A new customer is appended at the end. An existing one keeps its position through
 * replaceCustomer, which scans the list a second time.
 */
internal fun List<CustomerSummary>.upsertCustomer(updated: CustomerSummary): List<CustomerSummary> =
    if (any { it.customerId == updated.customerId }) replaceCustomer(updated) else this + updated
