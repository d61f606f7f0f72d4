/*
 * Builds one customer card as a vertical LinearLayout: a header with the name, an optional
 * location link, a select checkbox, a category badge, the inline delivery or purchase order number
 * and a last-order view; then a three-cell balance row; then four action buttons. bind discards
 * all children, rebuilds them from one CustomerSummary and its CustomerBusinessType, and then
 * calls updateSelection. The selection CheckBox is kept in a field so that updateSelection can
 * later switch the selected look and the spoken descriptions without a rebuild. Every click is
 * passed out through the callbacks given to bind, and the card itself takes no clicks.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.LayerDrawable
import android.text.TextUtils
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import java.math.BigDecimal

/**
 * The card stays a plain container, and each callback is reached only through its own child
 * control.
 */
internal class SelectableCustomerCard(context: Context) : LinearLayout(context) {

    /**
     * Set as a side effect of createSelectionButton during bind; it is null until the first bind,
     * and each rebind replaces it with the new CheckBox.
     */
    private var selectionButton: CheckBox? = null

    init {
        orientation = VERTICAL
        // The card is neither clickable nor focusable, so taps and focus go to the checkbox, the
        // location item, the order number and the action buttons.
        isClickable = false
        isFocusable = false
    }

    /**
     * Call this again whenever the customer, type, category or selection changes. Every child view
     * and listener is recreated, so the old lambdas are dropped. onOrderClick defaults to a no-op,
     * so the order number is still focusable and clickable but does nothing unless a handler is
     * supplied.
     */
    fun bind(
        customer: CustomerSummary,
        businessType: CustomerBusinessType,
        categoryName: String,
        selected: Boolean,
        onSelectionClick: (CustomerSummary) -> Unit,
        onLocationClick: (CustomerSummary) -> Unit,
        onActionClick: (CustomerCardAction) -> Unit,
        onOrderClick: (CustomerSummary) -> Unit = {}
    ) {
        // Without this, binding a reused card again would stack a second header, statistics row
        // and action row under the first.
        removeAllViews()

        setPadding(dp(12), dp(10), dp(12), dp(11))
        // CARD_ELEVATION_DP is 0, so the card has no shadow and relies on the stroke drawn in
        // updateSelection.
        elevation = dp(CARD_ELEVATION_DP).toFloat()

        addView(
            createHeader(
                customer = customer,
                businessType = businessType,
                categoryName = categoryName,
                selected = selected,
                onSelectionClick = onSelectionClick,
                onLocationClick = onLocationClick,
                onOrderClick = onOrderClick
            )
        )

        addView(
            createStatisticsRow(customer, businessType),
            LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(2)
            }
        )

        addView(
            createActionRow(customer, businessType, onActionClick),
            LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(ACTION_ROW_HEIGHT_DP)
            ).apply {
                topMargin = dp(8)
            }
        )

        // Must run after createHeader, because it reaches the checkbox through selectionButton. It
        // is also the only place that sets the card background and the card's own content
        // description.
        updateSelection(
            customer = customer,
            businessType = businessType,
            categoryName = categoryName,
            selected = selected
        )
    }

    /**
     * Cheap path for changing selection only. The other parameters are needed just to rebuild the
     * card-level description, so they should match the last bind.
     */
    fun updateSelection(
        customer: CustomerSummary,
        businessType: CustomerBusinessType,
        categoryName: String,
        selected: Boolean
    ) {
        // Skipped when bind has not run yet; the background and description below are still
        // applied.
        selectionButton?.apply {
            // Rewrites the checked state, the button label and its spoken action (select versus
            // unselect) so that all three agree with the selected flag.
            isChecked = selected
            setText(
                if (selected) R.string.customer_card_selected_button else R.string.customer_card_select
            )
            contentDescription = context.getString(
                if (selected) {
                    R.string.customer_card_unselect_accessibility
                } else {
                    R.string.customer_card_select_accessibility
                },
                customer.customerName
            )
        }

        // Selected cards get the info fill with an accent stroke, and unselected cards get the
        // normal card fill with the border stroke. The stroke is the main visual cue for
        // selection.
        background = BusinessVisualStyle.createSurface(
            context = context,
            fillColorRes = if (selected) R.color.message_info_background else R.color.card_background,
            cornerRadiusDp = CARD_CORNER_RADIUS_DP,
            strokeColorRes = if (selected) R.color.accent else R.color.delivery_card_border
        )

        // A null last order date is spoken as the "no order" string rather than left blank.
        val lastOrderDate = customer.lastOrderDate ?: context.getString(R.string.customer_card_no_order)
        val locationText = context.getString(
            if (customer.hasLocation) {
                R.string.customer_card_location_saved
            } else {
                R.string.customer_card_location_not_saved
            }
        )
        // One string template is chosen: PURCHASE always uses the purchase template, a delivery
        // customer with a pending collection uses the pending template, and everything else uses
        // the default. All templates receive the same eight arguments in the same order, so each
        // template decides which of them it reads.
        contentDescription = context.getString(
            when {
                businessType == CustomerBusinessType.PURCHASE -> R.string.customer_card_accessibility_purchase
                customer.hasPendingCollection -> R.string.customer_card_accessibility_pending_collection
                else -> R.string.customer_card_accessibility
            },
            customer.customerName,
            categoryName,
            lastOrderDate,
            locationText,
            if (businessType == CustomerBusinessType.DELIVERY && customer.hasPendingCollection) {
                context.getString(R.string.customer_has_pending_collection)
            } else {
                customer.totalDebt.formatCustomerMoney()
            },
            customer.emptyBoxes,
            customer.depositBalance.formatCustomerMoney(),
            context.getString(if (selected) R.string.customer_card_selected else R.string.customer_card_unselected)
        )
    }

    /**
     * Stacks two rows. The top row holds the name and location at weight 1 next to the checkbox at
     * its natural width. The bottom row holds the badge and order number at weight 1 next to the
     * last-order view.
     */
    private fun createHeader(
        customer: CustomerSummary,
        businessType: CustomerBusinessType,
        categoryName: String,
        selected: Boolean,
        onSelectionClick: (CustomerSummary) -> Unit,
        onLocationClick: (CustomerSummary) -> Unit,
        onOrderClick: (CustomerSummary) -> Unit
    ): LinearLayout = LinearLayout(context).apply {
        orientation = VERTICAL

        val topRow = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL

            addView(
                createNameAndLocationRow(
                    customer = customer,
                    onLocationClick = onLocationClick
                ),
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginEnd = dp(8)
                }
            )

            addView(createSelectionButton(customer, selected, onSelectionClick))
        }

        addView(
            topRow,
            LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        val bottomRow = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL

            // Created before the row that holds it, so the last-order callback below can reach the
            // same instance.
            val inlineOrder = createInlineOrder(
                customer = customer,
                onOrderClick = onOrderClick,
                purchase = businessType == CustomerBusinessType.PURCHASE
            )
            addView(
                createGroupAndOrderRow(categoryName, inlineOrder),
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
            )
            // The trailing lambda receives the expanded state of the last-order view. A short 160
            // ms auto transition animates the resulting layout change.
            addView(
                CustomerCardLastOrderView(
                    context = context,
                    customer = customer,
                    businessType = businessType
                ) { expanded ->
                    TransitionManager.beginDelayedTransition(
                        this,
                        AutoTransition().apply { setDuration(160L) }
                    )
                    // Child 0 of the inline order is the label TextView added first in
                    // createInlineOrder. Expanding the last-order view hides only that label and
                    // frees width while the order number stays visible; collapsing shows it again.
                    inlineOrder.getChildAt(0)?.visibility = if (expanded) View.GONE else View.VISIBLE
                },
                LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    marginStart = dp(8)
                }
            )
        }

        addView(
            bottomRow,
            LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(2)
            }
        )
    }


    /**
     * The location item exists only when customer.hasLocation is true. Otherwise the name can take
     * the full width, because locationWidth below is 0.
     */
    private fun createNameAndLocationRow(
        customer: CustomerSummary,
        onLocationClick: (CustomerSummary) -> Unit
    ): LinearLayout {
        val customerNameView = createCustomerName(customer.customerName)
        val locationItem = if (customer.hasLocation) {
            createLocationInformationItem(customer, onLocationClick)
        } else {
            null
        }

        return object : LinearLayout(context) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // Limit the name width so the location item always stays visible.
                val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
                // The location item is measured first, limited to the whole row width, so its real
                // width is known before the name is capped.
                locationItem?.measure(
                    MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                )
                // The 6 dp matches the location item's marginStart below. For example, with 300 px
                // available, a 90 px location item and 12 px for the margin, the name is capped at
                // 300 − 102 = 198 px. coerceAtLeast keeps the cap from going negative when the
                // location item alone is wider than the row.
                val locationWidth = (locationItem?.measuredWidth ?: 0) +
                    if (locationItem == null) 0 else dp(6)
                val nameMaxWidth = (availableWidth - locationWidth).coerceAtLeast(0)
                // TextView.setMaxWidth requests a new layout, so it is called only when the cap
                // actually changes; this keeps every measure pass from scheduling another.
                if (customerNameView.maxWidth != nameMaxWidth) {
                    customerNameView.maxWidth = nameMaxWidth
                }
                // The normal horizontal measure then runs with the capped name, which ellipsizes
                // within its two lines instead of pushing the location item out.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }.apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(customerNameView)

            locationItem?.let {
                addView(
                    it,
                    LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT
                    ).apply {
                        marginStart = dp(6)
                    }
                )
            }
        }
    }

    /**
     * Same technique as the name row: the inline order is measured first and the category badge
     * gets the rest.
     */
    private fun createGroupAndOrderRow(
        categoryName: String,
        inlineOrder: LinearLayout
    ): LinearLayout {
        val categoryBadge = createCategoryBadge(categoryName)
        return object : LinearLayout(context) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // Limit the badge width so the inline order always stays visible.
                val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
                // This is the 1 dp divider plus its 10 dp start and end margins added below. If
                // those margins change, this value must change with them.
                val dividerAndMargins = dp(21)
                inlineOrder.measure(
                    MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                )
                // For example, at density 2 with 240 px available and an 80 px inline order, the
                // badge is capped at 240 − 80 − 42 = 118 px and ellipsizes beyond that. The result
                // never goes below 0.
                val badgeMaxWidth =
                    (availableWidth - inlineOrder.measuredWidth - dividerAndMargins).coerceAtLeast(0)
                if (categoryBadge.maxWidth != badgeMaxWidth) {
                    categoryBadge.maxWidth = badgeMaxWidth
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }.apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(categoryBadge)
            // A thin vertical separator between the badge and the order number; it is hidden from
            // accessibility because it carries no meaning.
            addView(View(context).apply {
                setBackgroundColor(context.getColor(R.color.delivery_card_border))
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LayoutParams(dp(1), dp(16)).apply {
                marginStart = dp(10)
                marginEnd = dp(10)
            })
            addView(inlineOrder)
        }
    }

    /**
     * The label comes first and the number second; the header's expand callback relies on this
     * order when it hides child 0. The minimum width and height give the whole group a usable
     * touch target.
     */
    private fun createInlineOrder(
        customer: CustomerSummary,
        onOrderClick: (CustomerSummary) -> Unit,
        purchase: Boolean
    ): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumWidth = dp(48)
        minimumHeight = resources.getDimensionPixelSize(R.dimen.customer_card_header_row_min_height)
        val label = TextView(context).apply {
            setText(
                if (purchase) R.string.customer_purchase_order_label else R.string.customer_delivery_order_label
            )
            textSize = 11.5f
            setTextColor(context.getColor(R.color.secondary_text))
        }
        addView(label)
        // Pads single digits to two characters, so order 7 shows as "07" and 12 stays "12". A null
        // deliveryOrder shows a dash, and the dash is also what the description reads out.
        val orderText = customer.deliveryOrder?.toString()?.padStart(2, '0') ?: "—"
        addView(
            TextView(context).apply {
                text = orderText
                textSize = 17f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(context.getColor(R.color.accent))
                // The number is underlined, in addition to the existing paint flags, to mark it as
                // tappable.
                paintFlags = paintFlags or android.graphics.Paint.UNDERLINE_TEXT_FLAG
            },
            LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginStart = dp(6) }
        )
        // The group speaks as a single item, combining the customer name and the order text
        // through the purchase or delivery template.
        contentDescription = context.getString(
            if (purchase) R.string.customer_purchase_order_accessibility else R.string.customer_delivery_order_accessibility,
            customer.customerName,
            orderText
        )
        isFocusable = true
        // Setting a listener also makes the group clickable. The callback gets the customer, not
        // the order value.
        setOnClickListener { onOrderClick(customer) }
    }

    /**
     * Single line with an end ellipsis, so the maxWidth set by the group row truncates long
     * category names instead of wrapping them.
     */
    private fun createCategoryBadge(categoryName: String): TextView = TextView(context).apply {
        text = categoryName
        textSize = 10.5f
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        gravity = Gravity.CENTER
        setTextColor(context.getColor(R.color.delivery_priority_normal_text))
        setPadding(dp(7), dp(3), dp(7), dp(3))
        background = BusinessVisualStyle.createSurface(
            context = context,
            fillColorRes = R.color.delivery_priority_normal_background,
            cornerRadiusDp = CATEGORY_CORNER_RADIUS_DP
        )
    }

    /**
     * Builds the checkbox and also stores it in selectionButton, so updateSelection can reach it
     * later.
     */
    private fun createSelectionButton(
        customer: CustomerSummary,
        selected: Boolean,
        onSelectionClick: (CustomerSummary) -> Unit
    ): CheckBox = CheckBox(context).apply {
        selectionButton = this

        // Only a non-null default button drawable is wrapped; with no drawable the CheckBox keeps
        // none. The single-layer wrapper exists so the layer size can force the icon to
        // SELECTION_ICON_SIZE_DP in both directions.
        buttonDrawable?.let { originalDrawable ->
            // Draw the checkbox icon as a fixed 28 dp square.
            buttonDrawable = LayerDrawable(arrayOf(originalDrawable)).apply {
                setLayerSize(0, dp(SELECTION_ICON_SIZE_DP), dp(SELECTION_ICON_SIZE_DP))
            }
        }
        // The checked state, label and description here match what updateSelection sets, so a
        // freshly bound card is already consistent before that call.
        isChecked = selected
        buttonTintList = ColorStateList.valueOf(context.getColor(R.color.accent))
        setText(
            if (selected) R.string.customer_card_selected_button else R.string.customer_card_select
        )
        textSize = 13f
        gravity = Gravity.CENTER_VERTICAL
        setSingleLine()
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(context.getColor(R.color.accent))
        background = BusinessVisualStyle.createClickableSurface(
            context = context,
            fillColorRes = android.R.color.transparent,
            cornerRadiusDp = SELECTION_CORNER_RADIUS_DP
        )
        isClickable = true
        isFocusable = true
        contentDescription = context.getString(
            if (selected) {
                R.string.customer_card_unselect_accessibility
            } else {
                R.string.customer_card_select_accessibility
            },
            customer.customerName
        )
        // A CheckBox flips its own checked state when clicked and before this listener runs. The
        // button text and description only follow once the owner calls updateSelection or bind
        // with the new state.
        setOnClickListener { onSelectionClick(customer) }
        // The minimum width and the shared header-row minimum height keep the button a stable tap
        // target even with a short label.
        minimumWidth = dp(SELECTION_BUTTON_WIDTH_DP)
        minimumHeight = resources.getDimensionPixelSize(R.dimen.customer_card_header_row_min_height)
        layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Built only for customers with a saved location. It shows an icon and the "location saved"
     * text in the accent color, and the whole item is one tappable control.
     */
    private fun createLocationInformationItem(
        customer: CustomerSummary,
        onLocationClick: (CustomerSummary) -> Unit
    ): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumWidth = dp(48)
        minimumHeight = resources.getDimensionPixelSize(R.dimen.customer_card_header_row_min_height)

        val itemColorRes = R.color.accent

        addView(ImageView(context).apply {
            setImageResource(R.drawable.ic_customer_location)
            setColorFilter(context.getColor(itemColorRes))
            // The icon and text are hidden from accessibility, so a screen reader hears only the
            // container's "view location" description with the customer name.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LayoutParams(dp(INFORMATION_ICON_SIZE_DP), dp(INFORMATION_ICON_SIZE_DP)).apply {
            marginEnd = dp(5)
        })

        addView(createInformationText(
            text = context.getString(R.string.customer_card_location_saved),
            colorRes = itemColorRes
        ).apply {
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        })

        isClickable = true
        isFocusable = true
        contentDescription = context.getString(
            R.string.customer_card_location_view_accessibility,
            customer.customerName
        )
        setOnClickListener { onLocationClick(customer) }
    }

    /**
     * Single-line small text used for the location label. The color is a resource id and is
     * resolved here.
     */
    private fun createInformationText(
        text: String,
        colorRes: Int
    ): TextView = TextView(context).apply {
        this.text = text
        textSize = 11.5f
        maxLines = 1
        setTextColor(context.getColor(colorRes))
    }

    /**
     * Three equal-width cells: debt, empty boxes and deposit, with a divider between each pair.
     */
    private fun createStatisticsRow(
        customer: CustomerSummary,
        businessType: CustomerBusinessType
    ): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL

        // A pending collection overrides the debt cell only for DELIVERY. For PURCHASE the debt
        // always shows, whatever hasPendingCollection holds.
        val hasPendingCollection = businessType == CustomerBusinessType.DELIVERY &&
            customer.hasPendingCollection
        val statistics = listOf(
            CustomerCardStatistic(
                label = if (hasPendingCollection) {
                    context.getString(R.string.customer_has_pending_collection)
                } else {
                    amountBalanceLabel(customer.totalDebt)
                },
                value = if (hasPendingCollection) "" else customer.totalDebt.formatCustomerBalanceValue(),
                valueColorRes = R.color.customer_card_non_action_statistic_value,
                labelColorRes = if (hasPendingCollection) {
                    R.color.customer_pending_collection_hint
                } else {
                    R.color.secondary_text
                }
            ),
            CustomerCardStatistic(
                label = emptyBoxBalanceLabel(customer.emptyBoxes),
                value = customer.emptyBoxes.formatEmptyBoxBalanceValue(),
                valueColorRes = R.color.customer_card_non_action_statistic_value
            ),
            CustomerCardStatistic(
                label = depositBalanceLabel(customer.depositBalance),
                value = customer.depositBalance.formatCustomerBalanceValue(),
                valueColorRes = R.color.customer_card_non_action_statistic_value
            )
        )

        // A divider comes before every cell except the first, so three cells get two dividers.
        // Each cell has weight 1 and zero width, so the cells split the row evenly after the
        // dividers take their 1 dp.
        statistics.forEachIndexed { index, statistic ->
            if (index > 0) {
                // No layout params are passed here, so the row uses the params
                // createStatisticDivider attached to the view, including its vertical centering.
                addView(createStatisticDivider())
            }

            addView(
                createStatisticView(statistic),
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
            )
        }
    }

    /**
     * The label sits above the value, both centered, and the minimum height keeps all three cells
     * level even when a value is empty.
     */
    private fun createStatisticView(statistic: CustomerCardStatistic): LinearLayout =
        LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER
            minimumHeight = dp(STATISTIC_HEIGHT_DP)

            addView(createStatisticLabel(statistic.label, statistic.labelColorRes))
            addView(createStatisticValue(statistic.value, statistic.valueColorRes))
        }

    private fun createStatisticLabel(
        text: String,
        colorRes: Int
    ): TextView = TextView(context).apply {
        this.text = text
        textSize = 10f
        maxLines = 1
        gravity = Gravity.CENTER
        setTextColor(context.getColor(colorRes))
    }

    private fun createStatisticValue(
        text: String,
        colorRes: Int
    ): TextView = TextView(context).apply {
        this.text = text
        textSize = 12f
        maxLines = 1
        gravity = Gravity.CENTER
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(context.getColor(colorRes))
    }

    /**
     * The label carries the direction and the value carries only the magnitude. For example, 25.50
     * gives "customer owes", −25.50 gives "store owes" and zero gives "settled". BigDecimal
     * comparison ignores scale, so 0.00 also counts as settled.
     */
    private fun amountBalanceLabel(amount: BigDecimal): String =
        context.getString(
            when {
                amount > BigDecimal.ZERO -> R.string.customer_card_amount_customer_owes
                amount < BigDecimal.ZERO -> R.string.customer_card_amount_store_owes
                else -> R.string.customer_card_amount_settled
            }
        )

    private fun emptyBoxBalanceLabel(count: Long): String =
        context.getString(
            when {
                count > 0L -> R.string.customer_card_empty_customer_owes
                count < 0L -> R.string.customer_card_empty_store_owes
                else -> R.string.customer_card_empty_settled
            }
        )

    /**
     * The sign meaning is opposite to the debt label: a positive deposit means the store holds
     * money and a negative one means the customer does.
     */
    private fun depositBalanceLabel(amount: BigDecimal): String =
        context.getString(
            when {
                amount > BigDecimal.ZERO -> R.string.customer_card_deposit_store_holds
                amount < BigDecimal.ZERO -> R.string.customer_card_deposit_customer_holds
                else -> R.string.customer_card_deposit_none
            }
        )

    /**
     * signum() treats 0 and 0.00 alike and shows the zero string. Any other amount is shown
     * unsigned, so −25.50 becomes the formatted 25.50 inside the value template, and the sign is
     * given by the label.
     */
    private fun BigDecimal.formatCustomerBalanceValue(): String =
        if (signum() == 0) {
            context.getString(R.string.customer_card_balance_zero)
        } else {
            context.getString(R.string.customer_card_debt_value, abs().formatCustomerMoney())
        }

    private fun Long.formatEmptyBoxBalanceValue(): String =
        if (this == 0L) {
            context.getString(R.string.customer_card_balance_zero)
        } else {
            context.getString(R.string.customer_card_empty_boxes_value, kotlin.math.abs(this))
        }

    /**
     * The divider carries its own layout params, 1 dp wide, STATISTIC_DIVIDER_HEIGHT_DP tall and
     * centered vertically, because the caller adds it without params.
     */
    private fun createStatisticDivider(): View = View(context).apply {
        setBackgroundColor(context.getColor(R.color.page_section_divider))
        layoutParams = LayoutParams(
            dp(1),
            dp(STATISTIC_DIVIDER_HEIGHT_DP)
        ).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
    }

    /**
     * Always four buttons in this fixed order. Each has weight 1, and every button after the first
     * gets a 5 dp start margin.
     */
    private fun createActionRow(
        customer: CustomerSummary,
        businessType: CustomerBusinessType,
        onActionClick: (CustomerCardAction) -> Unit
    ): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL

        val actions = listOf(
            CustomerCardAction.RECORD,
            CustomerCardAction.VIEW,
            CustomerCardAction.ESTIMATE,
            CustomerCardAction.START_DELIVERY
        )

        actions.forEachIndexed { index, action ->
            addView(
                createActionButton(customer, businessType, action, onActionClick),
                LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply {
                    if (index > 0) {
                        marginStart = dp(5)
                    }
                }
            )
        }
    }

    /**
     * Works out three display states. Only START_DELIVERY can be a "new order", drawn filled, or a
     * "pending" task, drawn as cancel. Only ESTIMATE shows a data value instead of its label.
     * Every other action shows its plain icon and label.
     */
    private fun createActionButton(
        customer: CustomerSummary,
        businessType: CustomerBusinessType,
        action: CustomerCardAction,
        onActionClick: (CustomerCardAction) -> Unit
    ): LinearLayout {
        // A pending task of the matching business type turns the start button into a cancel
        // button. The when covers both enum values, so adding a business type means deciding its
        // case here.
        val hasPendingNewOrder = action == CustomerCardAction.START_DELIVERY && when (businessType) {
            CustomerBusinessType.DELIVERY -> customer.pendingDeliveryTask != null
            CustomerBusinessType.PURCHASE -> customer.pendingPurchaseTask != null
        }
        val isNewOrder = action == CustomerCardAction.START_DELIVERY && !hasPendingNewOrder
        // ESTIMATE shows a short estimate: daily expected production for PURCHASE, or the delivery
        // interval with boxes per delivery for DELIVERY. Every other action gets null, which falls
        // back to the label below.
        val infoText = if (action == CustomerCardAction.ESTIMATE) {
            if (businessType == CustomerBusinessType.PURCHASE) {
                compactCustomerPurchaseEstimate(customer.dailyExpectedProduction)
            } else {
                compactCustomerDeliveryEstimate(customer.deliveryIntervalDays, customer.boxesPerDelivery)
            }
        } else {
            null
        }
        // When an estimate is shown, the screen reader hears the full figures from a separate
        // template instead of the short on-screen text.
        val infoAccessibilityText = when {
            infoText == null -> null
            businessType == CustomerBusinessType.PURCHASE -> context.getString(
                R.string.customer_action_purchase_estimate_value_accessibility,
                customer.dailyExpectedProduction
            )
            else -> context.getString(
                R.string.customer_action_estimate_value_accessibility,
                customer.deliveryIntervalDays,
                customer.boxesPerDelivery
            )
        }
        val actionAccessibilityText = infoAccessibilityText ?: if (hasPendingNewOrder) {
            context.getString(R.string.customer_delivery_task_cancel_action)
        } else {
            context.getString(action.labelRes)
        }

        return LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER
            isClickable = true
            isFocusable = true
            // A new order gets the action background as both fill and stroke. A pending task keeps
            // the card fill and gets an action-colored stroke. Every other button gets the card
            // fill and the border stroke.
            background = BusinessVisualStyle.createClickableSurface(
                context = context,
                fillColorRes = if (isNewOrder) {
                    R.color.delivery_customer_action_background
                } else {
                    R.color.card_background
                },
                cornerRadiusDp = ACTION_CORNER_RADIUS_DP,
                strokeColorRes = if (isNewOrder || hasPendingNewOrder) {
                    R.color.delivery_customer_action_background
                } else {
                    R.color.delivery_card_border
                }
            )
            // The button is read as one item made of the action text and the customer name, and
            // its icon and label below are hidden from accessibility.
            contentDescription = context.getString(
                R.string.customer_action_accessibility,
                actionAccessibilityText,
                customer.customerName
            )

            addView(ImageView(context).apply {
                // A pending task swaps the icon for the cancel drawable. Otherwise the action's
                // own icon is used.
                setImageResource(if (hasPendingNewOrder) R.drawable.ic_delivery_cancel else action.iconRes)
                // The icon tint follows the fill: card color on the filled new-order button,
                // action color for a pending cancel, and accent for the rest.
                setColorFilter(
                    context.getColor(
                        when {
                            isNewOrder -> R.color.card_background
                            hasPendingNewOrder -> R.color.delivery_customer_action_background
                            else -> R.color.accent
                        }
                    )
                )
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LayoutParams(dp(ACTION_ICON_SIZE_DP), dp(ACTION_ICON_SIZE_DP)).apply {
                marginEnd = dp(4)
            })

            addView(TextView(context).apply {
                text = infoText ?: if (hasPendingNewOrder) {
                    context.getString(R.string.customer_delivery_task_cancel_action)
                } else {
                    context.getString(action.labelRes)
                }
                textSize = 11f
                maxLines = 1
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(
                    context.getColor(
                        when {
                            isNewOrder -> R.color.card_background
                            hasPendingNewOrder -> R.color.delivery_customer_action_background
                            else -> R.color.primary_text
                        }
                    )
                )
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            })

            // The callback gets only the action, so a click on the cancel state still reports
            // START_DELIVERY. The receiver has to check for a pending task itself.
            setOnClickListener { onActionClick(action) }
        }
    }

    /**
     * Up to two lines, ellipsized at the end. The width cap comes from the name row's onMeasure,
     * so the location item keeps its room.
     */
    private fun createCustomerName(customerName: String): TextView = TextView(context).apply {
        text = customerName
        textSize = 17f
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(context.getColor(R.color.primary_text))
    }

    /**
     * Sizes in dp, converted at each use. The divider height stays below the statistic cell
     * height, so dividers never stretch the statistics row.
     */
    private companion object {
        const val CARD_CORNER_RADIUS_DP = 6
        const val CATEGORY_CORNER_RADIUS_DP = 10
        const val SELECTION_CORNER_RADIUS_DP = 5
        const val SELECTION_BUTTON_WIDTH_DP = 56
        const val SELECTION_ICON_SIZE_DP = 28
        const val CARD_ELEVATION_DP = 0
        const val INFORMATION_ICON_SIZE_DP = 17
        const val STATISTIC_HEIGHT_DP = 30
        const val STATISTIC_DIVIDER_HEIGHT_DP = 24
        const val ACTION_ROW_HEIGHT_DP = 38
        const val ACTION_ICON_SIZE_DP = 16
        const val ACTION_CORNER_RADIUS_DP = 5
    }
}
