/*
 * Holds one customer's profile, balances, delivery and purchase-payment settings for an edit
 * screen, together with optional callbacks the screen uses to load delivery order and group
 * options and to prepare images. Each callback takes a completion function that receives a Result,
 * so the work can finish later and report either success or failure. Every instance is checked in
 * init, so an invalid combination throws IllegalArgumentException and no object is created.
 */
package com.zendalia.deviceinfo.ui

import android.net.Uri
import com.zendalia.deviceinfo.data.network.CustomerDeliveryOrderChange
import com.zendalia.deviceinfo.data.network.CustomerDeliveryOrderInfo
import com.zendalia.deviceinfo.data.network.StoreCustomerPaymentDefaultChange
import java.math.BigDecimal

/**
 * Because this is a data class, equals, hashCode and copy also cover the function-typed
 * properties, so two instances that hold different lambda objects can compare unequal even when
 * every other field matches.
 */
data class CustomerEditData(
    val customerId: String,
    val customerName: String,
    val businessTypeName: String,
    val isPurchaseCustomer: Boolean,
    val categoryId: String,
    val categoryName: String,
    val contactName: String,
    val storeImages: List<CustomerStoreImageData>,
    val phoneNumber: String,
    val address: String,
    val totalDebt: BigDecimal,
    val depositBalance: BigDecimal,
    val priceFluctuation: BigDecimal,
    val cumulativeBreakage: BigDecimal,
    val emptyBoxes: Long,
    val settlementMethod: String,
    val deliveryIntervalDays: Int?,
    val boxesPerDelivery: Int?,
    val dailyExpectedProduction: Int?,
    val purchasePaymentMethod: PurchaseCustomerPaymentMethod?,
    val purchaseWechatPayeeName: String,
    val purchaseWechatQrCodeUri: String,
    val purchaseWechatQrFileKey: String,
    val purchaseAlipayPayeeName: String,
    val purchaseAlipayQrCodeUri: String,
    val purchaseAlipayQrFileKey: String,
    val purchaseOtherPaymentInformation: String,
    val otherRemark: String,
    val hasLocation: Boolean,
    val latitude: BigDecimal?,
    val longitude: BigDecimal?,
    val profileVersion: Long,
    val balanceVersion: Long,
    val otherCustomerNames: Set<String>,
    val deliveryOrder: Int? = null,
    val responsibleEmployeeNames: List<String> = emptyList(),
    val deliveryOrderChange: CustomerDeliveryOrderChange? = null,
    val onDeliveryOrderConflict: (() -> Unit)? = null,
    val loadDeliveryOrder: ((( Result<CustomerDeliveryOrderInfo> ) -> Unit) -> Unit)? = null,
    val loadGroups: ((( Result<List<CustomerEditGroupOption>> ) -> Unit) -> Unit)? = null,
    val nextDeliveryDate: String? = null,
    val lastPaymentDate: String? = null,
    val locationTaskKey: String? = null,
    val addressSource: String = "",
    val addressEdited: Boolean? = null,
    val locationAddress: String? = null,
    val lastPaymentMethodName: String? = null,
    val lastPaymentAmount: BigDecimal? = null,
    val lastPurchaseDate: String? = null,
    val prepareImage: ((String, String, Uri, (Result<Unit>) -> Unit) -> Unit)? = null,
    val purchaseOtherQrCodeUri: String = "",
    val purchaseOtherQrFileKey: String = "",
    val creationDraft: Boolean = false,
    val purchaseOtherPayeeName: String? = null,
    val storePaymentDefaultKey: String? = null,
    val storePaymentDefault: StoreCustomerPaymentDefaultChange? = null,
    val autoDeliveryOrderEnabled: Boolean = true,
    val autoDeliveryEstimateEnabled: Boolean = true,
    val autoPurchaseOrderEnabled: Boolean = true,
    val autoPurchaseProductionEnabled: Boolean = true
) {
    init {
        // A creation draft may have a blank id and name. All later checks apply to drafts as well.
        if (!creationDraft) {
            require(customerId.isNotBlank()) { "客户编号不能为空" }
            require(customerName.isNotBlank()) { "客户名称不能为空" }
        }
        // Business type, group id and group name must not be blank in any instance, draft or not.
        require(businessTypeName.isNotBlank()) { "客户类型不能为空" }
        require(categoryId.isNotBlank()) { "客户分组编号不能为空" }
        require(categoryName.isNotBlank()) { "客户分组不能为空" }
        // Coordinates come as a pair: both null or both set. A latitude of 31.2 with a null
        // longitude throws.
        require((latitude == null) == (longitude == null)) {
            "客户经纬度必须同时为空或同时存在"
        }
        // Both version counters may be zero but never negative.
        require(profileVersion >= 0L && balanceVersion >= 0L) {
            "客户资料版本不能为负数"
        }
        // Null means the value is not set and passes. Any value that is set must be at least 1, so
        // 0 throws.
        deliveryIntervalDays?.let {
            require(it > 0) { "送货间隔必须大于0" }
        }
        // Same rule as the delivery interval: null passes, and 0 or a negative box count throws.
        boxesPerDelivery?.let {
            require(it > 0) { "每次送货箱数必须大于0" }
        }
        // Same rule again: null passes, and a set daily production must be at least 1.
        dailyExpectedProduction?.let {
            require(it > 0) { "每日预计产量必须大于0" }
        }
    }
}
