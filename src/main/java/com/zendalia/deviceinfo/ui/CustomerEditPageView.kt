/*
 * The customer profile page shown in the detail page. In view mode it is the master profile
 * (MasterCustomerProfileLayout): every field opens its own editing panel, which saves through the
 * support's saveInline. In edit mode, and in the read-only editing of a restricted profile, it is
 * the flat form of ManagedDeliveryProfileLayout, whose values collectValidatedData turns into a
 * new CustomerEditData (or null after marking the first invalid field); the restricted form also
 * shows the transaction history inline. Without a support from a managed coordinator, the page
 * builds one that only offers history and the delivery order loader of the data.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.net.Uri
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zendalia.deviceinfo.R
import java.math.BigDecimal

/**
 * A scroll view that picks its content once, in init. When editing, it stacks the header, basic
 * and account sections of ManagedDeliveryProfileLayout and switches them and the image carousel to
 * editing; otherwise it shows the master layout's content. The inputs map is built first and
 * shared by the flat layout and collectValidatedData, so the form's fields and the validated
 * values come from the same EditText objects. The master layout and its panels work on the same
 * support and data, and closeManagedPanels closes them, the flat layout and the carousel's actions
 * together.
 */
internal class CustomerEditPageView(
    context: Context,
    data: CustomerEditData,
    requestImage: ((Uri) -> Unit) -> Unit,
    flash: (Int, MessageType) -> Unit,
    visibility: (Boolean) -> Unit,
    startInEditMode: Boolean = false,
    onHistoryClick: (() -> Unit)? = null,
    transactionHistoryOnly: Boolean = false,
    support: ManagedDeliveryProfileSupport? = null,
) : FocusedInputAwareScrollView(context) {
    /**
     * collectValidatedData copies this, so every field the form does not set keeps its original
     * value.
     */
    private val original = data
    /**
     * This fallback support has an empty View as history and a delete that does nothing, and its
     * capture always fails with a message. Its loadOrder uses the data's loader when there is one
     * and otherwise completes at once with a failure.
     */
    private val support = support ?: ManagedDeliveryProfileSupport(
        history = View(context),
        delete = {},
        capture = { completion -> completion(Result.failure(IllegalStateException("请在客户资料页面更新位置"))) },
        loadOrder = { _, _, completion ->
            data.loadDeliveryOrder?.invoke(completion)
                ?: completion(Result.failure(IllegalStateException("暂时无法读取送货顺序")))
        },
        visibility = visibility,
        showHistory = onHistoryClick ?: {},
    )
    /**
     * this.support is needed because the constructor parameter of that name may be null; a
     * restricted profile keeps finance locked whatever the employee's rights.
     */
    private val financeAllowed = !this.support.restrictedProfile && canEditCustomerFinance(employeeAccessContext(context))
    /**
     * The keys are the names text and invalid look up; getValue throws on a key missing here. The
     * last number is a length limit, for example 9 characters for empty boxes, sign included.
     */
    private val inputs: Map<String, EditText> = mapOf(
        "name" to input(data.customerName, R.string.customer_edit_name_hint, InputType.TYPE_CLASS_TEXT, 60),
        "contact" to input(data.contactName, R.string.customer_edit_contact_name_hint, InputType.TYPE_CLASS_TEXT, 40),
        "phone" to input(data.phoneNumber, R.string.customer_edit_phone_hint, InputType.TYPE_CLASS_PHONE, 30),
        "address" to input(data.address, R.string.customer_edit_address_hint, InputType.TYPE_CLASS_TEXT, 120, true),
        "remark" to input(data.otherRemark, R.string.customer_edit_other_remark_hint, InputType.TYPE_CLASS_TEXT, 300, true),
        "debt" to money(data.totalDebt, R.string.customer_edit_total_debt_label),
        "deposit" to money(data.depositBalance, R.string.customer_edit_deposit_balance_label),
        "empty" to input(data.emptyBoxes.toString(), R.string.customer_edit_empty_boxes_label, SIGNED_NUMBER, 9),
        "price" to money(data.priceFluctuation, R.string.customer_edit_price_fluctuation_label),
        "loss" to money(data.cumulativeBreakage, R.string.customer_edit_cumulative_breakage_label),
        "interval" to input(data.deliveryIntervalDays?.toString().orEmpty(), R.string.customer_edit_delivery_interval_hint, InputType.TYPE_CLASS_NUMBER, 3),
        "boxes" to input(data.boxesPerDelivery?.toString().orEmpty(), R.string.customer_edit_boxes_per_delivery_hint, InputType.TYPE_CLASS_NUMBER, 7),
        "production" to input(data.dailyExpectedProduction?.toString().orEmpty(), R.string.customer_purchase_daily_production_hint, InputType.TYPE_CLASS_NUMBER, 7),
    )
    /**
     * The name supplier reads the name input live and falls back to the original name when the
     * input is blank.
     */
    private val images = StoreLogoCarouselView(
        context,
        data.storeImages,
        { inputs.getValue("name").text.toString().trim().ifBlank { data.customerName } },
        { onSelected -> requestImage { onSelected(it) } },
        data.prepareImage
    )
    private val legacy = ManagedDeliveryProfileLayout(context, data, inputs, images, this.support, financeAllowed)
    private val panels = MasterCustomerProfilePanels(context, data, this.support, requestImage, data.prepareImage, { true }, flash)
    private val master = MasterCustomerProfileLayout(context, data, this.support, legacy, panels, financeAllowed)
    /**
     * Fixed at construction; the page never switches between the master layout and the flat form
     * later.
     */
    private val editing = startInEditMode || transactionHistoryOnly

    init {
        isFillViewport = true
        setBackgroundColor(context.getColor(R.color.delivery_page_background))
        val body = if (editing) {
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                tag = "customer-edit-form"
                setBackgroundColor(context.getColor(R.color.card_background))
                addView(legacy.header())
                addView(legacy.basic())
                addView(legacy.account())
                legacy.setEditing(true)
                images.setEditingEnabled(true)
                // The shared history view is first removed from a LinearLayout parent, because a
                // view can have only one parent and addView would throw otherwise.
                if (transactionHistoryOnly) {
                    (this@CustomerEditPageView.support.history.parent as? LinearLayout)?.removeView(this@CustomerEditPageView.support.history)
                    addView(this@CustomerEditPageView.support.history, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
                }
            }
        } else {
            // View mode: the master profile, whose panels save field by field instead of through
            // collectValidatedData.
            master.content()
        }
        addView(body, FrameLayout.LayoutParams(-1, -2))
    }

    /** Opens the managed transaction history. */
    fun showManagedHistory() = support.showHistory()

    /** Closes every panel or sheet the page opened. */
    fun closeManagedPanels() {
        master.close()
        legacy.close()
        images.dismissImageActions()
    }

    /**
     * The edited profile, or null after the first invalid field was marked with its message.
     * Finance values are read only when the employee may change them.
     */
    fun collectValidatedData(): CustomerEditData? {
        val name = text("name")
        // Validation stops at the first failure, in this order: name, interval, boxes, production,
        // then the finance fields.
        if (name.isEmpty()) return invalid("name", context.getString(R.string.customer_edit_name_hint))
        // A blank entry passes as Optional(null); "0", "-3" or "x" make positive return null and
        // are rejected.
        val interval = positive("interval") ?: return invalid("interval", context.getString(R.string.customer_edit_delivery_interval_invalid))
        val boxes = positive("boxes") ?: return invalid("boxes", context.getString(R.string.customer_edit_boxes_per_delivery_invalid))
        // The production hint text doubles as its error message.
        val production = positive("production") ?: return invalid("production", context.getString(R.string.customer_purchase_daily_production_hint))
        val finance = if (financeAllowed) {
            // associateWith runs the lambda for each key in order, and the return inside it leaves
            // collectValidatedData at the first bad amount; a blank amount counts as 0.
            val values = listOf("debt", "deposit", "price", "loss").associateWith { key ->
                text(key).ifEmpty { "0" }.toBigDecimalOrNull() ?: return invalid(key, "请输入有效金额")
            }
            // Only deposit and loss must not be negative: a debt of "-5" is accepted, a deposit of
            // "-5" is not.
            if (values.getValue("deposit").signum() < 0 || values.getValue("loss").signum() < 0) {
                // When both are negative, deposit is the field that gets marked.
                return invalid(if (values.getValue("deposit").signum() < 0) "deposit" else "loss", "金额不能小于 0")
            }
            // Empty boxes may be negative, since the input is signed and toLongOrNull accepts a
            // minus sign.
            val empty = text("empty").ifEmpty { "0" }.toLongOrNull() ?: return invalid("empty", "请输入整数箱数")
            values to empty
        } else null
        // A null location keeps the original coordinates and task key, and hasLocation stays true
        // once it was true.
        val location = legacy.location
        val address = legacy.addressState
        return original.copy(
            customerName = name,
            contactName = text("contact"),
            phoneNumber = text("phone"),
            address = address.text.trim(),
            addressEdited = address.editedForRequest,
            locationAddress = address.resolvedAddress ?: original.locationAddress,
            otherRemark = text("remark"),
            categoryId = legacy.group.categoryId,
            categoryName = legacy.group.name,
            deliveryOrderChange = legacy.orderChange,
            latitude = location?.latitude ?: original.latitude,
            longitude = location?.longitude ?: original.longitude,
            hasLocation = location != null || original.hasLocation,
            locationTaskKey = location?.taskKey ?: original.locationTaskKey,
            nextDeliveryDate = legacy.nextDate,
            deliveryIntervalDays = interval.value,
            boxesPerDelivery = boxes.value,
            dailyExpectedProduction = production.value,
            storeImages = images.collectImages(),
            totalDebt = finance?.first?.getValue("debt") ?: original.totalDebt,
            depositBalance = finance?.first?.getValue("deposit") ?: original.depositBalance,
            priceFluctuation = finance?.first?.getValue("price") ?: original.priceFluctuation,
            cumulativeBreakage = finance?.first?.getValue("loss") ?: original.cumulativeBreakage,
            emptyBoxes = finance?.second ?: original.emptyBoxes,
            autoDeliveryOrderEnabled = legacy.autoDeliveryOrderEnabled,
            autoDeliveryEstimateEnabled = legacy.autoDeliveryEstimateEnabled,
            autoPurchaseOrderEnabled = legacy.autoPurchaseOrderEnabled,
            autoPurchaseProductionEnabled = legacy.autoPurchaseProductionEnabled,
        )
    }

    /** A blank field gives Optional(null); a positive whole number its value; anything else null. */
    private fun positive(key: String): Optional? {
        // The value is already trimmed by text, so spaces alone count as blank.
        val value = text(key)
        if (value.isEmpty()) return Optional(null)
        return value.toIntOrNull()?.takeIf { it > 0 }?.let { Optional(it) }
    }

    /**
     * Separates a valid blank (value null) from an invalid entry (no Optional at all).
     */
    private class Optional(val value: Int?)

    /**
     * Returns null so a caller can write return invalid(...); the message shows as the field's
     * error and focus moves to that field.
     */
    private fun invalid(key: String, message: String): CustomerEditData? {
        inputs.getValue(key).apply {
            error = message
            requestFocus()
        }
        return null
    }

    private fun text(key: String): String = inputs.getValue(key).text.toString().trim()

    private fun input(value: String, hint: Int, type: Int, max: Int, multiline: Boolean = false): EditText =
        createCustomerEditInput(context, value, hint, type, max, multiline)

    private fun money(value: BigDecimal, hint: Int): EditText =
        input(formatCustomerEditDecimal(value), hint, SIGNED_DECIMAL, 12)

    private companion object {
        // Signed whole numbers; SIGNED_DECIMAL adds the decimal point for amounts.
        const val SIGNED_NUMBER = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
        const val SIGNED_DECIMAL = SIGNED_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
    }
}
