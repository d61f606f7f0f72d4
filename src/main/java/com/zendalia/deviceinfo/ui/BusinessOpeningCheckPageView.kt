/*
 * The opening check page the business-opening coordinator shows once the facts are loaded: the
 * business date, the current stock and fund balances (read only), today's three prices (editable,
 * prefilled with the saved price) and one arrived / not-arrived choice per enabled employee.
 * collectSubmission validates the page in that order and returns either the submission or the
 * first error; setSubmitting locks every input while a start request is in flight.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.StoreInventoryValuesData
import com.zendalia.deviceinfo.data.TodayPriceData
import java.time.LocalDate

internal class BusinessOpeningCheckPageView(
    context: Context,
    private val inventory: StoreInventoryValuesData?,
    todayPrice: TodayPriceData?,
    employeeSections: List<BusinessOpeningEmployeeAttendance>,
    private val businessDate: LocalDate,
) : FocusedInputAwareScrollView(context, 64) {
    private val priceBindings = resolveTodayPriceFields().map { field ->
        BusinessOpeningPriceBinding(field, createPriceInput(field, todayPrice))
    }
    private val attendanceBindings = employeeSections.map { employee ->
        BusinessOpeningAttendanceBinding(
            employee = employee,
            arrivedOption = createAttendanceOption(R.string.employee_duty_on),
            notArrivedOption = createAttendanceOption(R.string.employee_duty_off),
            selectedStatus = employee.currentStatus,
        )
    }

    init {
        isFillViewport = true
        setBackgroundColor(context.getColor(R.color.screen_background))
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(8), dp(10), dp(8), dp(24))
                addView(
                    label("营业日期：$businessDate", 13f, R.color.secondary_text).apply {
                        setPadding(dp(6), 0, dp(6), 0)
                    },
                    matchWidthWrapHeightParams()
                )
                addView(createInventorySection(), matchWidthWrapHeightParams().withTopMargin(dp(10)))
                addView(createPriceSection(), matchWidthWrapHeightParams().withTopMargin(dp(12)))
                addView(createAttendanceSection(), matchWidthWrapHeightParams().withTopMargin(dp(12)))
            }
        )
        attendanceBindings.forEach(::renderAttendance)
    }

    /**
     * Inventory must have been recorded, every price must pass validateTodayPriceValue and every
     * employee must have a choice; the first failure wins and focuses its input.
     */
    fun collectSubmission(): BusinessOpeningCheckResult {
        if (inventory == null) {
            return BusinessOpeningCheckResult.Failure(BusinessOpeningCheckError.INVENTORY_REQUIRED)
        }
        priceBindings.firstOrNull { validateTodayPriceValue(it.input.text.toString()) != null }?.let { binding ->
            binding.input.requestFocus()
            ensureFocusedInputVisible()
            return BusinessOpeningCheckResult.Failure(BusinessOpeningCheckError.PRICE_INVALID)
        }
        attendanceBindings.firstOrNull { it.selectedStatus == null }?.let { binding ->
            // The option's row sits in the attendance section, whose top locates it in the page.
            (binding.arrivedOption.parent?.parent as? View)?.let { section -> post { smoothScrollTo(0, section.top) } }
            return BusinessOpeningCheckResult.Failure(
                BusinessOpeningCheckError.EMPLOYEE_ATTENDANCE_REQUIRED,
                binding.employee.employeeName
            )
        }
        val prices = priceBindings.associate { it.field to normalizeTodayPriceValue(it.input.text.toString()) }
        return BusinessOpeningCheckResult.Success(
            BusinessOpeningCheckSubmission(
                prices = BusinessOpeningPriceValues(
                    purchasePrice = prices.getValue(TodayPriceField.PURCHASE),
                    deliveryPrice = prices.getValue(TodayPriceField.DELIVERY),
                    retailPrice = prices.getValue(TodayPriceField.RETAIL),
                ),
                employeeStatuses = attendanceBindings.associate { it.employee.employeeId to requireNotNull(it.selectedStatus) },
                businessDate = businessDate.toString(),
            )
        )
    }

    fun setSubmitting(submitting: Boolean) {
        priceBindings.forEach { it.input.isEnabled = !submitting }
        attendanceBindings.forEach { binding ->
            val enabled = !submitting && !binding.employee.attendanceLocked
            binding.arrivedOption.isEnabled = enabled
            binding.notArrivedOption.isEnabled = enabled
        }
    }

    private fun createInventorySection(): LinearLayout = section(R.string.statistics_current_boxes).apply {
        val values = inventory
        if (values == null) {
            addView(
                label(context.getString(R.string.store_inventory_current_not_recorded), 14f, R.color.action_stop),
                matchWidthWrapHeightParams().withTopMargin(dp(8))
            )
            return@apply
        }
        addView(subheading(R.string.store_inventory_read_only_stock_section), matchWidthWrapHeightParams().withTopMargin(dp(8)))
        StoreInventoryField.entries.take(3).forEach { field ->
            addView(valueRow(field, values), matchWidthWrapHeightParams().withTopMargin(dp(6)))
        }
        addView(subheading(R.string.store_inventory_read_only_funds_section), matchWidthWrapHeightParams().withTopMargin(dp(12)))
        StoreInventoryField.entries.drop(3).forEach { field ->
            addView(valueRow(field, values), matchWidthWrapHeightParams().withTopMargin(dp(6)))
        }
        addView(
            row(
                context.getString(R.string.store_inventory_funds_total),
                "${calculateBusinessOpeningBalanceTotal(values)} ${context.getString(R.string.customer_edit_money_unit)}",
                bold = true
            ),
            matchWidthWrapHeightParams().withTopMargin(dp(8))
        )
    }

    private fun createPriceSection(): LinearLayout = section(R.string.today_price_sheet_description).apply {
        addView(label(context.getString(R.string.today_price_description), 12f, R.color.secondary_text), matchWidthWrapHeightParams().withTopMargin(dp(4)))
        priceBindings.forEach { binding ->
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(label(context.getString(binding.field.labelRes), 14f, R.color.primary_text), LinearLayout.LayoutParams(dp(72), LinearLayout.LayoutParams.WRAP_CONTENT))
                    addView(binding.input, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    addView(
                        label(context.getString(binding.field.unitRes), 13f, R.color.secondary_text).apply { setPadding(dp(8), 0, 0, 0) },
                        LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    )
                },
                matchWidthWrapHeightParams().withTopMargin(dp(10))
            )
        }
    }

    private fun createAttendanceSection(): LinearLayout = section(R.string.employee_detail_attendance).apply {
        if (attendanceBindings.isEmpty()) {
            addView(label(context.getString(R.string.employee_attendance_unavailable), 13f, R.color.secondary_text), matchWidthWrapHeightParams().withTopMargin(dp(8)))
            return@apply
        }
        attendanceBindings.forEach { binding ->
            val employee = binding.employee
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(
                        LinearLayout(context).apply {
                            orientation = LinearLayout.VERTICAL
                            addView(label(employee.employeeName, 15f, R.color.primary_text, bold = true))
                            val note = buildList {
                                if (employee.employeePhone.isNotBlank()) add(employee.employeePhone)
                                if (employee.carryoverTaskCount > 0) add("未完成任务 ${employee.carryoverTaskCount} 个")
                            }.joinToString(" · ")
                            if (note.isNotEmpty()) addView(label(note, 12f, R.color.secondary_text))
                        },
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    )
                    addView(binding.arrivedOption, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                    addView(
                        binding.notArrivedOption,
                        LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(8) }
                    )
                },
                matchWidthWrapHeightParams().withTopMargin(dp(12))
            )
            binding.arrivedOption.setOnClickListener { select(binding, true) }
            binding.notArrivedOption.setOnClickListener { select(binding, false) }
            // A locked attendance keeps the recorded choice.
            binding.arrivedOption.isEnabled = !employee.attendanceLocked
            binding.notArrivedOption.isEnabled = !employee.attendanceLocked
        }
    }

    private fun select(binding: BusinessOpeningAttendanceBinding, arrived: Boolean) {
        if (binding.employee.attendanceLocked) return
        binding.selectedStatus = arrived
        renderAttendance(binding)
    }

    private fun renderAttendance(binding: BusinessOpeningAttendanceBinding) {
        styleOption(binding.arrivedOption, binding.selectedStatus == true, R.color.delivery_start)
        styleOption(binding.notArrivedOption, binding.selectedStatus == false, R.color.action_stop)
        val selection = when (binding.selectedStatus) {
            true -> context.getString(R.string.employee_duty_on)
            false -> context.getString(R.string.employee_duty_off)
            null -> context.getString(R.string.business_opening_check_not_selected)
        }
        binding.arrivedOption.contentDescription = context.getString(R.string.employee_attendance_accessibility, binding.employee.employeeName, selection)
    }

    private fun styleOption(option: TextView, selected: Boolean, accentRes: Int) {
        option.isSelected = selected
        option.setTextColor(context.getColor(if (selected) R.color.card_background else R.color.primary_text))
        option.background = BusinessVisualStyle.createSurface(
            context,
            if (selected) accentRes else R.color.screen_background,
            14,
            if (selected) accentRes else R.color.delivery_card_border
        )
    }

    private fun createAttendanceOption(textRes: Int): TextView = TextView(context).apply {
        setText(textRes)
        textSize = 13f
        gravity = Gravity.CENTER
        minWidth = dp(64)
        setPadding(dp(10), dp(6), dp(10), dp(6))
        isClickable = true
        isFocusable = true
    }

    private fun createPriceInput(field: TodayPriceField, price: TodayPriceData?): EditText = EditText(context).apply {
        hint = context.getString(field.hintRes)
        textSize = 15f
        isSingleLine = true
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        filters = arrayOf(InputFilter.LengthFilter(10))
        setPadding(dp(10), dp(8), dp(10), dp(8))
        background = BusinessVisualStyle.createSurface(context, R.color.screen_background, 7, R.color.delivery_card_border)
        setText(
            when (field) {
                TodayPriceField.PURCHASE -> price?.purchasePrice
                TodayPriceField.DELIVERY -> price?.deliveryPrice
                TodayPriceField.RETAIL -> price?.retailPrice
            }.orEmpty()
        )
    }

    private fun valueRow(field: StoreInventoryField, values: StoreInventoryValuesData): LinearLayout =
        row(
            context.getString(field.labelRes),
            "${resolveBusinessOpeningInventoryValue(values, field)} ${context.getString(field.unitRes)}"
        )

    private fun row(title: String, value: String, bold: Boolean = false): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(label(title, 14f, R.color.secondary_text, bold), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        addView(label(value, 14f, R.color.primary_text, bold = true))
    }

    private fun subheading(textRes: Int): TextView =
        label(context.getString(textRes), 13f, R.color.delivery_control_navy, bold = true)

    private fun section(titleRes: Int): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(14), dp(14), dp(14), dp(14))
        background = BusinessVisualStyle.createSurface(context, R.color.card_background, 9, R.color.delivery_card_border)
        addView(label(context.getString(titleRes), 17f, R.color.primary_text, bold = true), matchWidthWrapHeightParams())
    }

    private fun label(value: String, size: Float, colorRes: Int, bold: Boolean = false): TextView = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(context.getColor(colorRes))
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }
}
