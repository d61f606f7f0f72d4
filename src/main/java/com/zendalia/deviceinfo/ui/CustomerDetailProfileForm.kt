/*
 * Builds the editable profile inputs for one customer and turns them back into a
 * StoreCustomerProfileDraft. Each EditText is created once at construction and prefilled from the
 * customer detail, and collect later reads those same objects. collect checks only the numeric
 * fields that fit the customer's type. On the first bad field it marks the field and returns null;
 * otherwise it returns a draft whose other-type fields are null.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.text.InputType
import android.widget.EditText
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.StoreCustomerDetail
import com.zendalia.deviceinfo.data.StoreCustomerProfileDraft
import com.zendalia.deviceinfo.data.network.CustomerDeliveryOrderChange
import java.math.BigDecimal

class CustomerDetailProfileForm(
    private val context: Context,
    customer: StoreCustomerDetail
) {
    /**
     * This is fixed at construction, and any customerType other than "DELIVERY" takes the purchase
     * path in collect.
     */
    private val isDelivery = customer.summary.customerType == "DELIVERY"
    val contactName = input(
        customer.contactName,
        R.string.customer_edit_contact_name_hint,
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS,
        40
    )
    val phone = input(
        customer.contactPhone,
        R.string.customer_edit_phone_hint,
        InputType.TYPE_CLASS_PHONE,
        30
    )
    val address = input(
        customer.address,
        R.string.customer_edit_address_hint,
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
        160
    )
    /**
     * A null number is shown as empty text, and collect reads empty text back as unset rather than
     * as an error.
     */
    val interval = input(
        customer.deliveryIntervalDays?.toString().orEmpty(),
        R.string.customer_edit_delivery_interval_hint,
        InputType.TYPE_CLASS_NUMBER,
        7
    )
    val boxes = input(
        customer.boxesPerDelivery?.toString().orEmpty(),
        R.string.customer_edit_boxes_per_delivery_hint,
        InputType.TYPE_CLASS_NUMBER,
        7
    )
    val production = input(
        customer.dailyExpectedProduction?.toString().orEmpty(),
        R.string.customer_purchase_daily_production_hint,
        InputType.TYPE_CLASS_NUMBER,
        7
    )
    val remark = input(
        customer.userRemark,
        R.string.customer_edit_other_remark_hint,
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE,
        300,
        multiline = true
    )

    fun collect(
        latitude: BigDecimal?,
        longitude: BigDecimal?,
        orderChange: CustomerDeliveryOrderChange?
    ): StoreCustomerProfileDraft? {
        // Errors from an earlier call are cleared first, so a corrected field stops showing one;
        // the text fields never get errors here.
        listOf(interval, boxes, production).forEach { it.error = null }
        val intervalText = interval.text.toString().trim()
        val boxesText = boxes.text.toString().trim()
        val productionText = production.text.toString().trim()
        val intervalValue = intervalText.toIntOrNull()
        val boxesValue = boxesText.toLongOrNull()
        val productionValue = productionText.toLongOrNull()

        if (isDelivery) {
            // Blank text passes as unset, while "0", "-3" or "abc" fail. Interval is checked
            // before boxes, so only the first bad field is marked.
            if (intervalText.isNotEmpty() && (intervalValue == null || intervalValue <= 0)) {
                return invalid(interval, R.string.customer_edit_delivery_interval_invalid)
            }
            if (boxesText.isNotEmpty() && (boxesValue == null || boxesValue <= 0L)) {
                return invalid(boxes, R.string.customer_edit_boxes_per_delivery_invalid)
            }
        } else if (productionText.isNotEmpty() &&
            (productionValue == null || productionValue !in 1..9_999_999L)
        ) {
            // For purchase customers, "10000000" falls outside 1..9,999,999 and fails, while ""
            // passes as unset.
            return invalid(
                input = production,
                message = R.string.customer_purchase_daily_production_invalid
            )
        }

        // takeIf drops the other type's values, so a purchase customer's interval text is parsed
        // but sent as null.
        return StoreCustomerProfileDraft(
            contactName = contactName.text.toString().trim(),
            contactPhone = phone.text.toString().trim(),
            address = address.text.toString().trim(),
            latitude = latitude,
            longitude = longitude,
            deliveryIntervalDays = intervalValue.takeIf { isDelivery },
            boxesPerDelivery = boxesValue.takeIf { isDelivery },
            userRemark = remark.text.toString().trim(),
            deliveryOrderChange = orderChange.takeIf { isDelivery },
            dailyExpectedProduction = productionValue.takeIf { !isDelivery }
        )
    }

    private fun input(
        value: String,
        hint: Int,
        type: Int,
        limit: Int,
        multiline: Boolean = false
    ): EditText = createCustomerEditInput(context, value, hint, type, limit, multiline)

    /**
     * Returning null lets callers write return invalid(...) and stop collect at the first failure.
     */
    private fun invalid(input: EditText, message: Int): StoreCustomerProfileDraft? {
        input.error = context.getString(message)
        input.requestFocus()
        return null
    }
}
