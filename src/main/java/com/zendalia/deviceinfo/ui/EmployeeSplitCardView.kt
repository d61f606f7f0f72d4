/*
 * Builds one employee row card in code as a horizontal strip of three columns: an
 * employment-status column, a center column with the name, phone, an optional remark and an
 * optional current-duty badge, and an action column. Every color, label and which buttons appear
 * is worked out once at construction from the ManagedEmployee and the can* flags, so the card does
 * not update itself if the employee later changes. Clicks only forward to the lambdas passed in.
 * onMeasure narrows the two side columns on narrow widths, and it depends on init adding them at
 * child indexes 0 and 2.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

/**
 * onLeave defaults to onToggle, so unless a separate callback is supplied, the set-leave button
 * calls the same handler as the duty toggle.
 */
class EmployeeSplitCardView(
    context: Context,
    private val employee: ManagedEmployee,
    private val canToggle: Boolean,
    private val onToggle: () -> Unit,
    private val onDetails: () -> Unit,
    private val canRemoveFromList: Boolean = false,
    private val onRemoveFromList: () -> Unit = {},
    private val onLeave: () -> Unit = onToggle
) : LinearLayout(context) {
    // Both side columns share this panel color, so a departed employee's card is tinted on both
    // edges.
    private val panelColor = if (employee.isDeparted) R.color.employee_departed_panel else R.color.employee_active_panel
    private val mainColor = if (employee.isDeparted) R.color.secondary_text else R.color.primary_text
    // The duty badge is only shown for a current employee, meaning not departed, enabled, and with
    // attendance available.
    private val hasCurrentDuty = !employee.isDeparted && employee.enabled && employee.attendanceAvailable
    // The accent color needs leaveStatus to be exactly "NONE" and the employee to have arrived. An
    // arrived employee with "PENDING" or "ACTIVE" leave still gets the warning color.
    private val dutyColor = if (employee.leaveStatus == "NONE" && employee.arrived) {
        R.color.store_balance_income_accent
    } else {
        R.color.message_warning
    }

    init {
        orientation = HORIZONTAL
        // Tags embed the employee id so each part of the card can be found per employee. For
        // example, id 7 gives "employee-card:7".
        tag = "employee-card:${employee.id}"
        background = BusinessVisualStyle.createSurface(
            context,
            if (employee.isDeparted) R.color.employee_departed_surface else R.color.card_background,
            12
        )
        foreground = BusinessVisualStyle.createSurface(
            context,
            android.R.color.transparent,
            12,
            R.color.page_section_divider
        )
        // This clips the children to the card's outline, so the colored side panels do not draw
        // past the card's edge.
        clipToOutline = true

        // Keep this add order. onMeasure reaches the side columns by child index 0 and 2.
        addView(
            createEmploymentPanel(),
            LayoutParams(dp(62), LayoutParams.MATCH_PARENT)
        )
        addView(
            createCenterPanel(),
            LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
        )
        addView(
            createActions(),
            LayoutParams(dp(108), LayoutParams.WRAP_CONTENT)
        )
    }

    // Every pass rewrites both side widths, so a card that grows wide again gets its 62 and 108 dp
    // widths back.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Narrow widths shrink the side panels to leave room for the center content.
        val compact = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED &&
            MeasureSpec.getSize(widthMeasureSpec) < dp(320)
        getChildAt(0).layoutParams.width = dp(if (compact) 44 else 62)
        getChildAt(2).layoutParams.width = dp(if (compact) 96 else 108)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun createCenterPanel(): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        tag = "employee-center:${employee.id}"
        setPadding(dp(8), dp(10), dp(4), dp(10))
        addView(
            createInformation(),
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        )
        // The badge is a fixed 46 dp wide. The information column takes the remaining weight.
        if (hasCurrentDuty) {
            addView(
                createCurrentDuty(),
                LayoutParams(dp(46), LayoutParams.WRAP_CONTENT).apply { marginStart = dp(4) }
            )
        }
    }

    private fun createCurrentDuty(): LinearLayout = LinearLayout(context).apply {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        tag = "employee-current-duty:${employee.id}"
        addView(
            ImageView(context).apply {
                // The icon depends only on arrived. The label below it can still show a leave
                // state.
                setImageResource(if (employee.arrived) R.drawable.ic_employee_work else R.drawable.ic_employee_rest)
                imageTintList = ColorStateList.valueOf(context.getColor(dutyColor))
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            LayoutParams(dp(26), dp(26))
        )
        addView(
            label(
                when (employee.leaveStatus) {
                    "PENDING" -> context.getString(R.string.employee_leave_pending)
                    "ACTIVE" -> context.getString(R.string.employee_on_leave)
                    else -> context.getString(
                        if (employee.arrived) R.string.employee_current_working
                        else R.string.employee_not_arrived_label
                    )
                },
                12f,
                dutyColor
            ).apply {
                gravity = Gravity.CENTER
                isSingleLine = true
                setHorizontallyScrolling(false)
                // On a single line, the text shrinks from 12 sp toward 10 sp in 1 sp steps so it
                // fits the narrow 46 dp badge.
                setAutoSizeTextTypeUniformWithConfiguration(
                    10,
                    12,
                    1,
                    TypedValue.COMPLEX_UNIT_SP
                )
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) }
        )
    }

    // This is the left column. It shows only employed or departed and has no click action.
    private fun createEmploymentPanel(): LinearLayout = LinearLayout(context).apply {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setPadding(dp(4), dp(12), dp(4), dp(12))
        setBackgroundColor(context.getColor(panelColor))
        addView(
            ImageView(context).apply {
                setImageResource(R.drawable.ic_employee_outline)
                imageTintList = ColorStateList.valueOf(
                    context.getColor(if (employee.isDeparted) R.color.secondary_text else R.color.accent)
                )
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            LayoutParams(dp(30), dp(30))
        )
        addView(
            label(
                context.getString(
                    if (employee.isDeparted) {
                        R.string.employee_departed
                    } else {
                        R.string.employee_employed
                    }
                ),
                12f,
                if (employee.isDeparted) R.color.secondary_text else R.color.accent
            ).apply { gravity = Gravity.CENTER },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(7)
            }
        )
    }

    private fun createInformation(): LinearLayout = LinearLayout(context).apply {
        orientation = VERTICAL
        gravity = Gravity.CENTER_VERTICAL
        tag = "employee-info:${employee.id}"
        addView(
            label(employee.name, 16f, mainColor).apply {
                setTypeface(typeface, Typeface.BOLD)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        )
        addView(
            label(
                employee.phone.ifBlank { context.getString(R.string.job_management_employee_phone_empty) },
                13f,
                R.color.secondary_text
            ).apply {
                isSingleLine = true
                setHorizontallyScrolling(false)
                setAutoSizeTextTypeUniformWithConfiguration(
                    10,
                    13,
                    1,
                    TypedValue.COMPLEX_UNIT_SP
                )
                ellipsize = TextUtils.TruncateAt.END
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) }
        )
        // A remark that is only whitespace adds no row. The trimmed text is what gets formatted
        // into the remark string.
        val remark = employee.remark.trim()
        if (remark.isNotEmpty()) {
            addView(
                label(context.getString(R.string.employee_card_remark, remark), 12f, R.color.secondary_text).apply {
                    tag = "employee-remark:${employee.id}"
                    isSingleLine = true
                    setHorizontallyScrolling(false)
                    ellipsize = TextUtils.TruncateAt.END
                },
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) }
            )
        }
    }

    private fun createActions(): LinearLayout = LinearLayout(context).apply {
        orientation = VERTICAL
        setBackgroundColor(context.getColor(panelColor))
        addView(
            createDutyAction(),
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        )
        // The extra leave button appears only when toggling is allowed and the employee is
        // current, not arrived, and has no leave status.
        if (
            canToggle &&
            !employee.arrived &&
            employee.leaveStatus == "NONE" &&
            !employee.isDeparted
        ) {
            addView(
                createAction(
                    context.getString(R.string.employee_set_leave),
                    R.drawable.ic_payment_view_switch,
                    R.color.accent
                ).apply {
                    tag = "employee-leave:${employee.id}"
                    setOnClickListener { onLeave() }
                },
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            )
        }
        // This one-pixel-high divider, inset 8 dp on each side, separates the duty actions from
        // the details action.
        addView(
            View(context).apply {
                setBackgroundColor(context.getColor(R.color.page_section_divider))
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            LayoutParams(LayoutParams.MATCH_PARENT, dp(1)).apply {
                marginStart = dp(8)
                marginEnd = dp(8)
            }
        )
        addView(
            createAction(
                context.getString(R.string.employee_view_details),
                R.drawable.ic_purchase_receipt_detail,
                if (employee.isDeparted) R.color.secondary_text else R.color.accent
            ).apply {
                tag = "employee-details:${employee.id}"
                contentDescription = context.getString(
                    R.string.employee_view_details_accessibility,
                    employee.name
                )
                setOnClickListener { onDetails() }
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        )
    }

    // The label is chosen by the first matching case. A departed employee always gets the remove
    // label. A current employee with canToggle false gets a read-only duty on or off state. With
    // canToggle true, any leave status gives the switch-on label, while an arrived employee with
    // no leave gets the set-leave label.
    private fun createDutyAction(): TextView {
        val label = when {
            employee.isDeparted -> R.string.employee_remove_from_list
            !employee.enabled -> R.string.employee_account_disabled
            !employee.attendanceAvailable -> R.string.employee_attendance_unavailable
            !canToggle -> if (employee.arrived) R.string.employee_duty_on else R.string.employee_duty_off
            employee.leaveStatus != "NONE" -> R.string.employee_switch_duty_on
            employee.arrived -> R.string.employee_set_leave
            else -> R.string.employee_switch_duty_on
        }
        // For a current employee only canToggle decides clickability. A disabled account or
        // unavailable attendance changes the label but not whether the button responds.
        val actionable = if (employee.isDeparted) canRemoveFromList else canToggle
        val icon = if (employee.isDeparted) {
            R.drawable.ic_customer_group_delete
        } else {
            R.drawable.ic_payment_view_switch
        }
        val color = when {
            // A non-actionable button is always grey, even for a departed employee.
            !actionable -> R.color.secondary_text
            employee.isDeparted -> R.color.action_stop
            else -> R.color.accent
        }
        return createAction(context.getString(label), icon, color, actionable).apply {
            tag = if (employee.isDeparted) "employee-remove:${employee.id}" else "employee-attendance:${employee.id}"
            contentDescription = context.getString(
                R.string.employee_attendance_accessibility,
                employee.name,
                context.getString(label)
            )
            // The listener is attached only when actionable. isEnabled also reflects the same
            // flag.
            if (actionable) setOnClickListener { if (employee.isDeparted) onRemoveFromList() else onToggle() }
            isEnabled = actionable
        }
    }

    // This makes a column button: a start icon, plus a trailing chevron only when actionable, with
    // both icons scaled to 14 dp.
    private fun createAction(
        value: String,
        icon: Int,
        color: Int,
        actionable: Boolean = true
    ): TextView = label(value, 13f, color).apply {
        gravity = Gravity.CENTER
        minHeight = dp(52)
        setPadding(dp(6), dp(8), dp(6), dp(8))
        setCompoundDrawablesRelativeWithIntrinsicBounds(
            icon,
            0,
            if (actionable) R.drawable.ic_navigation_chevron_right else 0,
            0
        )
        // The icons take the label's current color, so they match whichever color the caller
        // picked.
        compoundDrawableTintList = ColorStateList.valueOf(currentTextColor)
        // The first call sized the drawables to their intrinsic bounds. These are overwritten with
        // 14 dp, and then the drawables are reassigned so the TextView lays out with the new
        // bounds.
        compoundDrawablesRelative.filterNotNull().forEach { drawable ->
            drawable.setBounds(0, 0, dp(14), dp(14))
        }
        setCompoundDrawablesRelative(
            compoundDrawablesRelative[0],
            null,
            compoundDrawablesRelative[2],
            null
        )
        compoundDrawablePadding = dp(2)
        // Only actionable buttons get the ripple background. The others leave the column's panel
        // color showing through.
        if (actionable) background = context.resolveBorderlessSelectableBackground()
        isFocusable = actionable
    }

    // Size is given in sp through textSize, and color is a color resource id resolved against the
    // card's context.
    private fun label(value: String, size: Float, color: Int): TextView = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(context.getColor(color))
    }
}
