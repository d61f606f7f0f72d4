/*
 * Converts a stored customer detail into the editable simple-profile draft, turns an edited draft
 * back into a full save draft, and resolves save conflicts. Fields this page does not show are
 * carried over from the original detail. When the server copy has changed, a three-way merge
 * compares the draft the user started from, the user's edits and the latest server draft, and
 * keeps only the fields the user actually changed. The conflict message lists the latest server
 * values so the user can check them before saving again.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.StoreCustomerDetail
import com.zendalia.deviceinfo.data.StoreCustomerImageDraft
import com.zendalia.deviceinfo.data.StoreCustomerPaymentMethodDraft
import com.zendalia.deviceinfo.data.StoreCustomerProfileDraft
import com.zendalia.deviceinfo.data.StoreCustomerSaveDraft
import com.zendalia.deviceinfo.data.StoreCustomerSummary
import com.zendalia.deviceinfo.data.mergeProfileDraft

import java.math.BigDecimal

/**
 * Copies the displayed fields, images and payment methods into draft types. boxCountMode is always
 * null here, so the draft never carries a box-count choice.
 */
fun StoreCustomerDetail.simpleProfileDraft(): CustomerSimpleProfileDraft {
    return CustomerSimpleProfileDraft(
        name = summary.name,
        profile = StoreCustomerProfileDraft(
            contactName = contactName,
            contactPhone = contactPhone,
            address = address,
            latitude = latitude,
            longitude = longitude,
            deliveryIntervalDays = deliveryIntervalDays,
            boxesPerDelivery = boxesPerDelivery,
            userRemark = userRemark,
            dailyExpectedProduction = dailyExpectedProduction,
        ),
        images = images.map {
            StoreCustomerImageDraft(
                slot = it.slot,
                originalFileKey = it.fileKey,
                uri = it.publicUrl,
            )
        },
        paymentMethods = paymentMethods.map {
            StoreCustomerPaymentMethodDraft(
                method = it.method,
                payeeName = it.payeeName,
                paymentInformation = it.paymentInformation,
                originalQrFileKey = it.qrFileKey,
                qrUri = it.qrPublicUrl,
            )
        },
    )
}

/**
 * 简化档案只提交本页字段，其他未展示字段沿用 original 的值。
 */
fun CustomerSimpleProfileDraft.toSaveDraft(original: StoreCustomerDetail): StoreCustomerSaveDraft {
    // Only PURCHASE customers submit this page's payment methods. For any other type the
    // original's methods are rebuilt and resent, so payment edits made on the draft are dropped.
    val simpleFields = if (original.summary.customerType == "PURCHASE") {
        paymentMethods
    } else {
        original.simpleProfileDraft().paymentMethods
    }
    // The page's profile is merged over the original. The preferred
    // method survives only if it is still among the submitted methods: for example, original
    // WECHAT with only ALIPAY submitted gives null.
    return mergeProfileDraft(original, profile).copy(
        name = name.trim(),
        images = images,
        preferredPaymentMethod = original.preferredPaymentMethod
            ?.takeIf { method -> simpleFields.any { it.method == method } },
        paymentMethods = simpleFields,
    )
}

/** 比较 before 与 edited 判断用户修改过的字段，修改过的保留编辑值，其余使用 latest 的值。 */
fun mergeSimpleProfileChanges(
    before: CustomerSimpleProfileDraft,
    edited: CustomerSimpleProfileDraft,
    latest: CustomerSimpleProfileDraft,
): CustomerSimpleProfileDraft {
    // Uses equals, and the edited value wins only when it differs from before. For example, before
    // "A", edited "A", latest "B" gives "B", while edited "C" gives "C".
    fun <T> pick(beforeValue: T, editedValue: T, latestValue: T): T =
        if (editedValue != beforeValue) editedValue else latestValue

    val merged = before.profile
    val mutable = edited.profile
    val latestProfile = latest.profile
    // Starting from a copy of latest means every profile field not listed here, including
    // boxCountMode, takes the server's newest value. addressEdited always comes from the edit.
    val profile = latestProfile.copy(
        contactName = pick(merged.contactName, mutable.contactName, latestProfile.contactName),
        contactPhone = pick(merged.contactPhone, mutable.contactPhone, latestProfile.contactPhone),
        address = pick(merged.address, mutable.address, latestProfile.address),
        addressEdited = mutable.addressEdited,
        // 定位地址仅在与合并后的坐标一致时保留
        locationAddress = mutable.locationAddress
            ?.takeIf {
                // Latitude and longitude are picked as a pair, so one coordinate never comes from
                // a different source than the other. The location address stays only if its text
                // coordinates parse and equal the chosen pair by compareTo, which ignores scale
                // (30.10 matches 30.1).
                val before = merged.latitude to merged.longitude
                val value = mutable.latitude to mutable.longitude
                val selected = pick(before, value, latestProfile.latitude to latestProfile.longitude)
                selected.first != null &&
                    selected.second != null &&
                    it.latitude.toBigDecimalOrNull()?.compareTo(selected.first!!) == 0 &&
                    it.longitude.toBigDecimalOrNull()?.compareTo(selected.second!!) == 0
            },
        latitude = pick(
            merged.latitude to merged.longitude,
            mutable.latitude to mutable.longitude,
            latestProfile.latitude to latestProfile.longitude,
        ).first,
        longitude = pick(
            merged.latitude to merged.longitude,
            mutable.latitude to mutable.longitude,
            latestProfile.latitude to latestProfile.longitude,
        ).second,
        deliveryIntervalDays = pick(
            merged.deliveryIntervalDays,
            mutable.deliveryIntervalDays,
            latestProfile.deliveryIntervalDays,
        ),
        boxesPerDelivery = pick(merged.boxesPerDelivery, mutable.boxesPerDelivery, latestProfile.boxesPerDelivery),
        userRemark = pick(merged.userRemark, mutable.userRemark, latestProfile.userRemark),
        dailyExpectedProduction = pick(
            merged.dailyExpectedProduction,
            mutable.dailyExpectedProduction,
            latestProfile.dailyExpectedProduction,
        ),
    )
    // Images are merged per slot 1 to 3, and images in other slots are discarded. A null pick
    // removes the slot, so an image the user deleted (before present, edited absent) stays
    // deleted.
    val mergedImages = (1..3).mapNotNull { slot ->
        pick(
            before.images.firstOrNull { it.slot == slot },
            edited.images.firstOrNull { it.slot == slot },
            latest.images.firstOrNull { it.slot == slot },
        )
    }
    // Payment methods are merged per code in this fixed order, and any other code is dropped. A
    // null pick drops the method, just as for images.
    val mergedPayments = listOf("WECHAT", "ALIPAY", "OTHER").mapNotNull { method ->
        pick(
            before.paymentMethods.firstOrNull { it.method == method },
            edited.paymentMethods.firstOrNull { it.method == method },
            latest.paymentMethods.firstOrNull { it.method == method },
        )
    }
    return CustomerSimpleProfileDraft(
        name = pick(before.name, edited.name, latest.name),
        profile = profile,
        images = mergedImages,
        paymentMethods = mergedPayments,
    )
}

/**
 * Returns "未设置" unless both values are present. toPlainString keeps the numbers out of exponent
 * notation.
 */
fun simpleCoordinateText(latitude: BigDecimal?, longitude: BigDecimal?): String =
    if (latitude != null && longitude != null) "${latitude.toPlainString()}, ${longitude.toPlainString()}" else "未设置"

/** 列出服务端最新资料，供冲突时核对。 */
fun simpleProfileConflictMessage(latest: StoreCustomerDetail): String =
    buildString {
        // Blank text fields appear as "未填写" and missing numbers as "未设置", so every line always
        // shows a value.
        append("服务端最新资料：")
        append("\n名称：${latest.summary.name}")
        append("\n联系人：${latest.contactName.ifBlank { "未填写" }}")
        append("\n电话：${latest.contactPhone.ifBlank { "未填写" }}")
        append("\n店铺图片：${latest.images.size} 张")
        // PURCHASE customers show daily production and payment methods; other types show delivery
        // interval and boxes per delivery instead, mirroring the type split in toSaveDraft.
        if (latest.summary.customerType == "PURCHASE") {
            append("\n每日产量：${latest.dailyExpectedProduction?.let { "$it 箱" } ?: "未设置"}")
            append("\n收款方式：${latest.paymentMethods.joinToString { simplePaymentName(it.method) }.ifBlank { "未设置" }}")
        } else {
            append("\n送货间隔：${latest.deliveryIntervalDays ?: "未设置"}")
            append("\n每次送货：${latest.boxesPerDelivery ?: "未设置"}")
        }
        append("\n定位：${simpleCoordinateText(latest.latitude, latest.longitude)}")
        append("\n地址：${latest.address.ifBlank { "未填写" }}")
        append("\n备注：${latest.userRemark.ifBlank { "未填写" }}")
        append("\n\n确认后保留本页主动修改的字段，其他字段使用最新值，请再次核对并保存。")
    }

/** 新建客户时使用的空白详情。 */
fun emptyCustomerCreationDetail(type: CustomerBusinessType, groupId: String?): StoreCustomerDetail {
    // Starts with an empty id, zero amounts, no coordinates and empty lists. The type's enum name
    // becomes customerType, so the "PURCHASE" checks above apply to new customers too.
    return StoreCustomerDetail(
        summary = StoreCustomerSummary(
            id = "",
            customerType = type.name,
            groupId = groupId,
            name = "",
            hasLocation = false,
            amountBalance = BigDecimal.ZERO,
            emptyBoxBalance = 0L,
            depositBalance = BigDecimal.ZERO,
            lastOrderDate = null,
            orderQuantity = null,
            profileVersion = 0L,
            balanceVersion = 0L,
        ),
        contactName = "",
        contactPhone = "",
        address = "",
        latitude = null,
        longitude = null,
        priceFluctuation = BigDecimal.ZERO,
        cumulativeBreakage = BigDecimal.ZERO,
        settlementMethod = "",
        deliveryIntervalDays = null,
        boxesPerDelivery = null,
        dailyExpectedProduction = null,
        preferredPaymentMethod = null,
        images = emptyList(),
        paymentMethods = emptyList(),
        userRemark = "",
    )
}
