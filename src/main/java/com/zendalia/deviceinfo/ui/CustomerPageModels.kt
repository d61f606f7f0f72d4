/*
 * Works out whether the chosen purchase-customer payment method has the details it needs, both as
 * an available/unavailable visual state and as a validation error. It also builds the two system
 * customer categories, maps the all-customers filter to a category a customer can be assigned to,
 * looks up category names, and formats short estimate labels. The visual state and the validation
 * use the same rule: WeChat and Alipay each need a non-blank QR URI, and OTHER needs either text
 * or a QR URI.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import com.zendalia.deviceinfo.R

internal enum class PurchaseCustomerPaymentVisualState {
    AVAILABLE,
    UNAVAILABLE,
}

internal const val ALL_CUSTOMER_CATEGORY_ID = "all-customers"

internal const val DEFAULT_CUSTOMER_CATEGORY_ID = "ungrouped"

/**
 * Whitespace-only strings count as missing, and only the fields for the given method are read. For
 * OTHER, either field on its own is enough.
 */
internal fun hasConfiguredPurchaseCustomerPayment(
    method: PurchaseCustomerPaymentMethod,
    wechatQrCodeUri: String,
    alipayQrCodeUri: String,
    otherPaymentInformation: String,
    otherQrCodeUri: String = "",
): Boolean = when (method) {
    PurchaseCustomerPaymentMethod.WECHAT -> wechatQrCodeUri.isNotBlank()
    PurchaseCustomerPaymentMethod.ALIPAY -> alipayQrCodeUri.isNotBlank()
    PurchaseCustomerPaymentMethod.OTHER -> {
        otherPaymentInformation.isNotBlank() || otherQrCodeUri.isNotBlank()
    }
}

/**
 * Turns the boolean from hasConfiguredPurchaseCustomerPayment into the enum, so the two always
 * agree on what counts as configured.
 */
internal fun resolvePurchaseCustomerPaymentVisualState(
    method: PurchaseCustomerPaymentMethod,
    wechatQrCodeUri: String,
    alipayQrCodeUri: String,
    otherPaymentInformation: String,
    otherQrCodeUri: String = "",
): PurchaseCustomerPaymentVisualState {
    return if (
        hasConfiguredPurchaseCustomerPayment(
            method = method,
            wechatQrCodeUri = wechatQrCodeUri,
            alipayQrCodeUri = alipayQrCodeUri,
            otherPaymentInformation = otherPaymentInformation,
            otherQrCodeUri = otherQrCodeUri,
        )
    ) {
        PurchaseCustomerPaymentVisualState.AVAILABLE
    } else {
        PurchaseCustomerPaymentVisualState.UNAVAILABLE
    }
}

internal enum class PurchaseCustomerPaymentValidationError {
    WECHAT_QR_REQUIRED,
    ALIPAY_QR_REQUIRED,
    OTHER_INFORMATION_REQUIRED,
}

// No selected method means there is nothing to validate.
internal fun validatePurchaseCustomerPayment(
    method: PurchaseCustomerPaymentMethod?,
    wechatQrCodeUri: String,
    alipayQrCodeUri: String,
    otherPaymentInformation: String,
    otherQrCodeUri: String = "",
): PurchaseCustomerPaymentValidationError? = when (method) {
    null -> null
    PurchaseCustomerPaymentMethod.WECHAT -> {
        PurchaseCustomerPaymentValidationError.WECHAT_QR_REQUIRED.takeIf { wechatQrCodeUri.isBlank() }
    }
    PurchaseCustomerPaymentMethod.ALIPAY -> {
        PurchaseCustomerPaymentValidationError.ALIPAY_QR_REQUIRED.takeIf { alipayQrCodeUri.isBlank() }
    }
    PurchaseCustomerPaymentMethod.OTHER -> {
        // OTHER fails only when both the text and the QR URI are blank, which is the inverse of
        // the OTHER branch in hasConfiguredPurchaseCustomerPayment.
        PurchaseCustomerPaymentValidationError.OTHER_INFORMATION_REQUIRED.takeIf {
            otherPaymentInformation.isBlank() && otherQrCodeUri.isBlank()
        }
    }
}

/**
 * The name comes from string resources, so it follows the device locale. isSystem marks this entry
 * apart from user-created categories.
 */
private fun createAllCustomerCategory(context: Context): CustomerCategory = CustomerCategory(
    categoryId = ALL_CUSTOMER_CATEGORY_ID,
    name = context.getString(R.string.customer_category_all),
    isDefault = true,
)

internal fun createDefaultCustomerCategory(context: Context): CustomerCategory = CustomerCategory(
    categoryId = DEFAULT_CUSTOMER_CATEGORY_ID,
    name = context.getString(R.string.customer_category_ungrouped),
    isDefault = true,
)

/**
 * The order is fixed: all-customers comes first, then ungrouped.
 */
internal fun createInitialCustomerCategories(context: Context): List<CustomerCategory> = mutableListOf(
    createAllCustomerCategory(context),
    createDefaultCustomerCategory(context),
)

/**
 * The all-customers id is never returned. For example, "all-customers" becomes "ungrouped", while
 * any other id, such as "abc", comes back unchanged.
 */
internal fun customerAssignmentCategoryId(selectedCategoryId: String): String {
    return if (selectedCategoryId == ALL_CUSTOMER_CATEGORY_ID) {
        DEFAULT_CUSTOMER_CATEGORY_ID
    } else {
        selectedCategoryId
    }
}

/**
 * An unknown id gives an empty string rather than null. If ids repeat, the first match wins.
 */
internal fun List<CustomerCategory>.customerCategoryName(categoryId: String): String = firstOrNull {
    it.categoryId == categoryId
}?.name.orEmpty()

/**
 * Null, zero or a negative value gives null, so no label is shown. A value of 12 gives "12箱/天".
 */
internal fun compactCustomerPurchaseEstimate(dailyExpectedProduction: Int?): String? {
    if (dailyExpectedProduction == null || dailyExpectedProduction <= 0) return null
    return "${dailyExpectedProduction}箱/天"
}

/**
 * Both values must be positive, otherwise the result is null. For example, intervalDays 3 and
 * boxesPerDelivery 20 give "3/20".
 */
internal fun compactCustomerDeliveryEstimate(intervalDays: Int?, boxesPerDelivery: Int?): String? = if (
    intervalDays == null ||
    intervalDays <= 0 ||
    boxesPerDelivery == null ||
    boxesPerDelivery <= 0
) {
    null
} else {
    "$intervalDays/$boxesPerDelivery"
}
