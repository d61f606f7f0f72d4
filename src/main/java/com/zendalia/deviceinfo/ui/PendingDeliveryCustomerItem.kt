/*
 * Builds one pending-delivery customer card as a vertical LinearLayout that is rebuilt from
 * scratch on every bind call. bind first decides whether any remark text exists, and that
 * noRemarks flag is passed into nearly every private builder to switch colours, padding, dividers
 * and label wording between two layouts. The card stacks a header, an optional remarks strip, a
 * ledger summary, an optional negative-balance note and an optional action footer. Every button
 * and menu entry goes through one dispatch closure that pairs the action with the bound customer
 * before calling the caller's onAction. The accessibility text for the whole card is assembled
 * last, from the same customer fields.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

/** 待送货客户卡。 */
internal class PendingDeliveryCustomerItem(context: Context) : LinearLayout(context) {

    /**
     * Gives a card that was never bound a default surface; bind always replaces this background.
     */
    init {
        orientation = VERTICAL
        background = BusinessVisualStyle.createSurface(
            context,
            R.color.card_background,
            cornerRadiusDp = 8,
            strokeColorRes = R.color.delivery_card_border,
        )
    }

    fun bind(
        customer: PendingDeliveryCustomer,
        canMoveUp: Boolean,
        canMoveDown: Boolean,
        onAction: (PendingDeliveryCustomerAction, PendingDeliveryCustomer) -> Unit,
        showActions: Boolean = true,
    ) {
        // Drops the children left by a previous bind, so reusing the same card instance does not
        // stack duplicate rows.
        removeAllViews()
        // Remarks are built first because their absence, not the priority, decides the whole
        // card's style. Remarks that are null or only whitespace count as none.
        val remarks = createRemarks(customer)
        val noRemarks = remarks == null
        // A card with no remarks gets its own tinted surface, and the other builders switch to
        // their compact no-remarks variants to match.
        val backgroundRes = if (noRemarks) {
            R.color.pending_card_no_remarks_surface
        } else {
            R.color.card_background
        }
        background = BusinessVisualStyle.createSurface(
            context,
            backgroundRes,
            cornerRadiusDp = 8,
            strokeColorRes = R.color.delivery_card_border,
        )
        setPadding(dp(14), dp(12), dp(14), dp(12))
        // Captures the customer once, so builders only pass an action and every callback reaches
        // onAction with this same customer.
        val dispatch: (PendingDeliveryCustomerAction) -> Unit = { action ->
            onAction(action, customer)
        }
        // When showActions is false the header gets a null callback, so the name is plain text
        // with no chevron, ripple or click handling.
        addView(
            createHeader(
                customer = customer,
                noRemarks = noRemarks,
                openDetails = if (showActions) {
                    { dispatch(PendingDeliveryCustomerAction.VIEW_DETAILS) }
                } else {
                    null
                },
            ),
        )
        // The tagged urgent divider appears only when remarks exist and the priority is URGENT. A
        // no-remarks card never shows it, even when the customer is urgent.
        if (noRemarks.not() && customer.priority == DeliveryCustomerPriority.URGENT) {
            addDivider(tag = "delivery.pending.urgentDivider", gap = 8)
        }
        remarks?.let {
            addView(it, matchWidthWrapHeightParams().withTopMargin(dp(8)))
        }
        addView(
            createFinancialSummary(customer, noRemarks),
            matchWidthWrapHeightParams().withTopMargin(dp(10)),
        )
        // Kotlin's && binds tighter than ||, so the note shows for (no pending collection and debt
        // below zero) or for empty boxes below zero. For example, emptyBoxes = -2 shows it even
        // while a collection is pending.
        if (customer.hasPendingCollection.not() && customer.debtAmount.signum() < 0 ||
            customer.emptyBoxes < 0
        ) {
            addView(
                context.customerBalanceDirectionNote(),
                matchWidthWrapHeightParams().withTopMargin(dp(5)),
            )
        }
        // The footer divider is drawn only in the remarks layout; the no-remarks footer relies on
        // spacing alone.
        if (showActions) {
            if (noRemarks.not()) {
                addDivider(gap = 10)
            }
            addActions(customer, canMoveUp, canMoveDown, noRemarks, dispatch)
        }
        // Produces a single string, so a screen reader announces the name, the priority label,
        // then either the pending-collection text or the debt label with the formatted amount.
        contentDescription = buildString {
            append(customer.customerName)
            append('，')
            append(context.getString(customer.priority.labelRes))
            append('，')
            if (customer.hasPendingCollection) {
                append(context.getString(R.string.customer_has_pending_collection))
            } else {
                append(context.getString(R.string.delivery_customer_debt))
                append(customer.debtAmount.toMoneyText())
            }
            // Remark flags are appended only for text that is not blank, which matches the rule
            // createRemarks uses after trimming.
            if (customer.customerRemark?.isNotBlank() == true) append("，有客户备注")
            if (customer.deliveryRemark?.isNotBlank() == true) append("，有任务备注")
            // Unlike the visible note, this check ignores hasPendingCollection, so a negative debt
            // is announced even when the ledger shows the pending-collection text instead of an
            // amount.
            if (customer.debtAmount.signum() < 0 || customer.emptyBoxes < 0) {
                append('，')
                append(context.getString(R.string.customer_balance_negative_hint))
            }
        }
    }

    /**
     * Places a weighted left column (name, badge, optional missing-location text) beside a
     * wrap-width box-count column. The zero width with weight 1 lets the left column take whatever
     * space the count leaves, so a long name ellipsizes rather than pushing the count off the
     * card.
     */
    private fun createHeader(
        customer: PendingDeliveryCustomer,
        noRemarks: Boolean,
        openDetails: (() -> Unit)?,
    ): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL

        addView(
            LinearLayout(context).apply {
                orientation = VERTICAL
                addView(
                    cardText(
                        value = customer.customerName,
                        sp = 16f,
                        bold = true,
                    ).apply {
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                        // Only when a callback exists does the name get the chevron, ripple
                        // background, click listener and focus. That makes the name itself the
                        // entry point to the details view.
                        if (openDetails != null) {
                            // mutate() gives this drawable its own state, so tinting it does not
                            // recolour other users of the same resource.
                            val arrow = context
                                .getDrawable(R.drawable.ic_navigation_chevron_right)
                                ?.mutate()
                                ?.apply {
                                    // Bounds must be set by hand because
                                    // setCompoundDrawablesRelative, unlike its WithIntrinsicBounds
                                    // variant, draws with the drawable's current bounds.
                                    setBounds(0, 0, dp(13), dp(13))
                                    setTint(context.getColor(R.color.secondary_text))
                                }
                            setCompoundDrawablesRelative(null, null, arrow, null)
                            compoundDrawablePadding = dp(4)
                            background = resolveBorderlessSelectableBackground(context)
                            setOnClickListener { openDetails() }
                            isFocusable = true
                        }
                    },
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ),
                )
                addView(
                    LinearLayout(context).apply {
                        orientation = HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        addView(createPriorityBadge(customer))
                        // The missing-location label sits beside the badge only when navigation is
                        // unavailable, the same condition that later swaps Navigate for Locate in
                        // the options menu.
                        if (customer.navigationAvailable.not()) {
                            addView(
                                cardText(
                                    context.getString(R.string.delivery_pending_location_missing),
                                    sp = 11f,
                                    colorRes = R.color.secondary_text,
                                ),
                                LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                ).withStartMargin(dp(7)),
                            )
                        }
                    },
                    matchWidthWrapHeightParams().withTopMargin(dp(5)),
                )
            },
            LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f,
            ),
        )

        addView(
            LinearLayout(context).apply {
                orientation = VERTICAL
                gravity = Gravity.END
                addView(
                    cardText(
                        context.getString(R.string.delivery_customer_estimated_boxes),
                        sp = 11f,
                        colorRes = R.color.secondary_text,
                    ).apply { maxLines = 1 },
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ),
                )
                addView(
                    cardText(
                        context.getString(
                            R.string.delivery_customer_estimated_boxes_value,
                            customer.estimatedBoxes,
                        ),
                        sp = 28f,
                        colorRes = if (noRemarks) {
                            R.color.pending_card_no_remarks_accent
                        } else {
                            R.color.primary_text
                        },
                        bold = true,
                    ).apply {
                        // The formatted count is built again here and replaces the text cardText
                        // set, because the span needs a SpannableString. The 28 size, colour and
                        // bold from cardText still apply.
                        val boxesText = context.getString(
                            R.string.delivery_customer_estimated_boxes_value,
                            customer.estimatedBoxes,
                        )
                        // 末尾单位字符缩小显示
                        text = SpannableString(boxesText).apply {
                            // 0.42857142 is 3/7, so the final character renders at about 12
                            // against the 28 number. The formatted string must have at least one
                            // character, or the start index becomes -1.
                            setSpan(
                                RelativeSizeSpan(0.42857142f),
                                length - 1,
                                length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                            )
                        }
                    },
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).withTopMargin(dp(2)),
                )
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).withStartMargin(dp(10)),
        )
    }

    /**
     * A customer that is not shared gets its priority's own label. A shared customer gets the
     * fixed shared label, prefixed with the urgent text when the priority is URGENT. Colour and
     * background always come from the priority.
     */
    private fun createPriorityBadge(customer: PendingDeliveryCustomer): TextView {
        val priority = customer.priority
        val label = if (customer.groupShared.not()) {
            context.getString(priority.labelRes)
        } else if (priority == DeliveryCustomerPriority.URGENT) {
            "加急 · 共享待送"
        } else {
            "共享待送"
        }
        return cardText(
            value = label,
            sp = 11f,
            colorRes = priority.colorRes,
            bold = true,
        ).apply {
            setPadding(dp(6), dp(2), dp(6), dp(2))
            background = BusinessVisualStyle.createSurface(
                context,
                priority.backgroundRes,
                cornerRadiusDp = 4,
            )
        }
    }

    /**
     * Trims both remarks and returns null when both are empty, which is how bind detects the
     * noRemarks layout.
     */
    private fun createRemarks(customer: PendingDeliveryCustomer): View? {
        val taskRemark = customer.deliveryRemark?.trim().orEmpty()
        val customerRemark = customer.customerRemark?.trim().orEmpty()
        if (taskRemark.isEmpty() && customerRemark.isEmpty()) return null
        val content = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(dp(8), dp(6), dp(8), dp(6))
            // The task remark always comes first and is bold, so it stands out when both remarks
            // exist.
            if (taskRemark.isNotEmpty()) {
                addView(remarkRow(R.string.delivery_pending_task_remark, taskRemark, bold = true))
            }
            // The top gap is dropped when the customer remark is the only row. For example, a
            // blank task remark gives margin 0 instead of 2.
            if (customerRemark.isNotEmpty()) {
                addView(
                    remarkRow(R.string.delivery_pending_customer_remark, customerRemark),
                    matchWidthWrapHeightParams().withTopMargin(
                        if (taskRemark.isEmpty()) 0 else dp(2),
                    ),
                )
            }
        }
        // Wraps the rows in a horizontal strip whose first child is a 2-wide accent bar stretched
        // to the content height. clipToOutline clips children to the view's outline, so the bar
        // follows rounded corners whenever the background supplies an outline.
        return LinearLayout(context).apply {
            orientation = HORIZONTAL
            clipToOutline = true
            background = BusinessVisualStyle.createSurface(
                context,
                R.color.notification_banner_background,
                cornerRadiusDp = 4,
            )
            addView(
                View(context).apply {
                    setBackgroundColor(context.getColor(R.color.message_info_border))
                },
                LinearLayout.LayoutParams(
                    dp(2),
                    ViewGroup.LayoutParams.MATCH_PARENT,
                ),
            )
            addView(
                content,
                LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f,
                ),
            )
        }
    }

    /**
     * Builds one label-and-text row. The remark takes the remaining width and is capped at two
     * lines with an end ellipsis, so long notes never grow the card without bound.
     */
    private fun remarkRow(
        labelRes: Int,
        remark: String,
        bold: Boolean = false,
    ): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.TOP
        addView(cardText(context.getString(labelRes), sp = 11f, colorRes = R.color.secondary_text))
        addView(
            cardText(remark, sp = 12f, bold = bold).apply {
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            },
            LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f,
            ).withStartMargin(dp(7)),
        )
    }

    /**
     * Splits the ledger row between the debt field and the empty-box field by weights 1.4 to 1.
     * For example, 240 of spare width gives 140 and 100. With a pending collection, the debt field
     * becomes a bold hint with no amount.
     */
    private fun createFinancialSummary(
        customer: PendingDeliveryCustomer,
        noRemarks: Boolean,
    ): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        tag = "delivery.pending.ledger"
        val debtField = if (customer.hasPendingCollection) {
            cardText(
                context.getString(R.string.customer_has_pending_collection),
                sp = 12f,
                colorRes = R.color.customer_pending_collection_hint,
                bold = true,
            )
        } else {
            // The two layouts format the same money text through different string resources, and
            // only the no-remarks variant is compact, meaning one line with autosizing.
            ledgerField(
                labelRes = R.string.delivery_customer_debt,
                valueText = context.getString(
                    if (noRemarks) {
                        R.string.delivery_customer_debt_value
                    } else {
                        R.string.delivery_customer_debt_summary_value
                    },
                    customer.debtAmount.toMoneyText(),
                ),
                compact = noRemarks,
            )
        }
        addView(
            debtField,
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f),
        )
        // The no-remarks layout shows the ledger as a padded, shaded panel. The remarks layout
        // instead puts a 1-wide vertical divider between the two fields.
        if (noRemarks) {
            setPadding(dp(9), dp(8), dp(9), dp(8))
            background = BusinessVisualStyle.createSurface(
                context,
                R.color.pending_card_no_remarks_ledger,
                cornerRadiusDp = 5,
            )
        } else {
            addView(
                divider(),
                LinearLayout.LayoutParams(dp(1), ViewGroup.LayoutParams.MATCH_PARENT).apply {
                    marginStart = dp(6)
                    marginEnd = dp(8)
                },
            )
        }
        // Declared var because the no-remarks layout replaces it with a wrapper before it is
        // added.
        var emptyBoxField = ledgerField(
            R.string.delivery_customer_empty_boxes,
            context.getString(R.string.delivery_customer_empty_boxes_value, customer.emptyBoxes),
            compact = noRemarks,
        )
        // Wraps the field in an end-gravity container so it hugs the right edge of its weighted
        // slot instead of starting at the left.
        if (noRemarks) {
            emptyBoxField = LinearLayout(context).apply {
                gravity = Gravity.END or Gravity.CENTER_VERTICAL
                addView(emptyBoxField, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
        }
        addView(
            emptyBoxField,
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                if (noRemarks) marginStart = dp(8)
            },
        )
    }

    /**
     * Places a small grey label before a bold value that takes the rest of the width. When
     * compact, the value is held to one line and shrinks uniformly from 13 to 10 sp in steps of 1.
     * The 2 is TypedValue.COMPLEX_UNIT_SP.
     */
    private fun ledgerField(
        labelRes: Int,
        valueText: String,
        compact: Boolean,
    ): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(cardText(context.getString(labelRes), sp = 11f, colorRes = R.color.secondary_text))
        addView(
            cardText(valueText, sp = 13f, bold = true).apply {
                if (compact) {
                    maxLines = 1
                    setAutoSizeTextTypeUniformWithConfiguration(10, 13, 1, 2)
                }
            },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                .withStartMargin(dp(4)),
        )
    }

    /**
     * Adds a row of More, Cancel and Deliver buttons with a hidden options panel under it. More
     * only toggles the panel locally and never dispatches. Cancel, Deliver and each menu entry
     * dispatch their action.
     */
    private fun addActions(
        customer: PendingDeliveryCustomer,
        canMoveUp: Boolean,
        canMoveDown: Boolean,
        noRemarks: Boolean,
        dispatch: (PendingDeliveryCustomerAction) -> Unit,
    ) {
        // Expanded state lives only in this closure. A new bind rebuilds the panel collapsed, so
        // an open menu closes whenever the card is rebound.
        var optionsExpanded = false
        val optionsPanel = LinearLayout(context).apply {
            orientation = VERTICAL
            visibility = View.GONE
            tag = "delivery.pending.options"
            if (noRemarks) {
                setPadding(0, dp(3), 0, dp(3))
                background = BusinessVisualStyle.createSurface(
                    context,
                    R.color.pending_card_no_remarks_menu,
                    cornerRadiusDp = 6,
                )
            }
        }
        val moreButton = footerButton(
            labelRes = R.string.delivery_pending_more,
        ).apply {
            tag = "delivery.pending.more"
            setTextColor(context.getColor(R.color.secondary_text))
            setButtonIcon(this, R.drawable.ic_receivable_layout_grid)
            compoundDrawablePadding = dp(4)
            background = resolveBorderlessSelectableBackground(context)
            setOnClickListener {
                // The new state is derived from the panel's current visibility rather than by
                // flipping the flag, so the flag and the panel cannot drift apart.
                optionsExpanded = optionsPanel.visibility != View.VISIBLE
                optionsPanel.visibility = if (optionsExpanded) View.VISIBLE else View.GONE
                // The no-remarks button is icon-led, so only its icon and spoken description
                // change. The other layout swaps its text between More and Collapse and reuses
                // that text as the description.
                if (noRemarks) {
                    setButtonIcon(
                        this,
                        if (optionsExpanded) R.drawable.ic_receivable_chevron_up else R.drawable.ic_receivable_layout_grid,
                    )
                    contentDescription = context.getString(
                        if (optionsExpanded) {
                            R.string.purchase_carrier_options_expanded
                        } else {
                            R.string.purchase_carrier_options_collapsed
                        },
                    )
                } else {
                    text = context.getString(
                        if (optionsExpanded) R.string.delivery_pending_collapse else R.string.delivery_pending_more,
                    )
                    contentDescription = text
                }
            }
        }
        // More and Cancel have fixed widths of 84 and 72. Deliver, with weight 1, takes whatever
        // width remains.
        val buttonRow = LinearLayout(context).apply {
        orientation = HORIZONTAL
        addView(
            moreButton,
            LinearLayout.LayoutParams(dp(84), dp(44)),
        )
        // When canCancel is false, footerButton draws the button dimmed and attaches no listener,
        // so the lambda is never called.
        addView(
            footerButton(
                labelRes = R.string.delivery_pending_cancel,
                enabled = customer.canCancel,
                onClick = { dispatch(PendingDeliveryCustomerAction.CANCEL_DELIVERY) },
            ),
            LinearLayout.LayoutParams(dp(72), dp(44)).withStartMargin(dp(8)),
        )
        addView(
            footerButton(
                labelRes = R.string.menu_delivery,
                filled = true,
                filledColor = if (noRemarks) {
                    R.color.pending_card_no_remarks_accent
                } else {
                    R.color.delivery_customer_action_background
                },
                onClick = { dispatch(PendingDeliveryCustomerAction.DELIVER) },
            ),
            LinearLayout.LayoutParams(0, dp(44), 1f).withStartMargin(dp(8)),
        )
        }
        addView(buttonRow, matchWidthWrapHeightParams().withTopMargin(dp(if (noRemarks) 10 else 8)))

        // Only the remarks layout separates the panel with a line, because the no-remarks panel
        // already has its own tinted background.
        if (noRemarks.not()) {
            optionsPanel.addView(
                divider(),
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(1),
                ),
            )
        }
        // Reordering is offered only for NORMAL priority. For example, an URGENT customer with
        // canMoveUp true still gets a disabled Move up entry.
        val canSort = customer.priority == DeliveryCustomerPriority.NORMAL
        // The first entry is Navigate when a location exists and Locate otherwise, mirroring the
        // missing-location label in the header.
        val menuActions = listOf(
            menuAction(
                action = if (customer.navigationAvailable) {
                    PendingDeliveryCustomerAction.NAVIGATE
                } else {
                    PendingDeliveryCustomerAction.LOCATE
                },
                noRemarks = noRemarks,
                dispatch = dispatch,
            ),
            menuAction(
                action = PendingDeliveryCustomerAction.MOVE_UP,
                noRemarks = noRemarks,
                dispatch = dispatch,
            ).copy(enabled = canMoveUp && canSort),
            menuAction(
                action = PendingDeliveryCustomerAction.MOVE_DOWN,
                noRemarks = noRemarks,
                dispatch = dispatch,
            ).copy(enabled = canMoveDown && canSort),
            menuAction(
                action = PendingDeliveryCustomerAction.VIEW_DETAILS,
                noRemarks = noRemarks,
                dispatch = dispatch,
            ),
        )
        // Each entry has weight 1 and height 44, so the four entries split the row into equal
        // quarters.
        optionsPanel.addView(
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                menuActions.forEach { action ->
                    addView(
                        IconTextActionView(context, iconSizeDp = 15, labelTextSizeSp = 11f).apply {
                            bind(action)
                            applyCompactLabelStyle(action.tintColorRes)
                        },
                        LinearLayout.LayoutParams(0, dp(44), 1f),
                    )
                }
            },
            matchWidthWrapHeightParams().withTopMargin(if (noRemarks) 0 else dp(3)),
        )
        // The panel is added after the button row, so it always opens below the buttons.
        addView(optionsPanel, matchWidthWrapHeightParams().withTopMargin(dp(8)))
    }

    /**
     * Sets a mutated, tinted 15-square icon as the start drawable, replacing any previous icon, so
     * repeated toggles do not stack icons.
     */
    private fun setButtonIcon(button: TextView, iconRes: Int) {
        val icon = button.context.getDrawable(iconRes)?.mutate()?.apply {
            setBounds(0, 0, button.dp(15), button.dp(15))
            setTint(button.context.getColor(R.color.secondary_text))
        }
        button.setCompoundDrawablesRelative(icon, null, null, null)
    }

    /**
     * Builds a single-line centred footer button. Filled buttons use light text on filledColor;
     * plain ones use primary text on the card colour with a border.
     */
    private fun footerButton(
        labelRes: Int,
        enabled: Boolean = true,
        filled: Boolean = false,
        filledColor: Int = R.color.delivery_customer_action_background,
        onClick: (() -> Unit)? = null,
    ): TextView = cardText(
        value = context.getString(labelRes),
        sp = 13f,
        colorRes = if (filled) R.color.card_background else R.color.primary_text,
        bold = filled,
    ).apply {
        gravity = Gravity.CENTER
        maxLines = 1
        contentDescription = text
        // Each case resolves to the same colour it would have when enabled. For example, a
        // disabled filled button keeps filledColor, so disabling shows only through the
        // non-clickable surface and lower alpha.
        val fillColor = when {
            enabled.not() -> if (filled) filledColor else R.color.card_background
            filled -> filledColor
            else -> R.color.card_background
        }
        // Filled buttons get no stroke; plain buttons take the card border colour.
        val defaultStrokeColor = if (filled) null else R.color.delivery_card_border
        background = if (enabled) {
            BusinessVisualStyle.createClickableSurface(
                context,
                fillColor,
                cornerRadiusDp = 6,
                strokeColorRes = defaultStrokeColor,
            )
        } else {
            BusinessVisualStyle.createSurface(
                context,
                fillColor,
                cornerRadiusDp = 6,
                strokeColorRes = defaultStrokeColor,
            )
        }
        // A disabled button is not focusable, is drawn at 0.42 alpha and gets no click listener,
        // even when onClick is passed.
        isEnabled = enabled
        isFocusable = enabled
        alpha = if (enabled) 1f else 0.42f
        if (enabled && onClick != null) setOnClickListener { onClick() }
    }

    /**
     * Maps each supported action to an icon, a label and a tint, then builds an IconTextAction
     * whose click dispatches that same action. Any other action, such as CANCEL_DELIVERY or
     * DELIVER, throws through error. In the no-remarks layout every tint becomes secondary text,
     * and VIEW_DETAILS uses a different label.
     */
    private fun menuAction(
        action: PendingDeliveryCustomerAction,
        noRemarks: Boolean,
        dispatch: (PendingDeliveryCustomerAction) -> Unit,
    ): IconTextAction = when (action) {
        PendingDeliveryCustomerAction.NAVIGATE -> Triple(
            R.drawable.ic_delivery_navigation,
            R.string.delivery_pending_view_navigation,
            R.color.delivery_customer_action_background,
        )
        PendingDeliveryCustomerAction.LOCATE -> Triple(
            R.drawable.ic_customer_location,
            R.string.delivery_pending_add_location,
            R.color.customer_pending_collection_hint,
        )
        PendingDeliveryCustomerAction.MOVE_UP -> Triple(
            R.drawable.ic_delivery_move_up,
            R.string.delivery_action_move_up,
            R.color.secondary_text,
        )
        PendingDeliveryCustomerAction.MOVE_DOWN -> Triple(
            R.drawable.ic_delivery_move_down,
            R.string.delivery_action_move_down,
            R.color.secondary_text,
        )
        PendingDeliveryCustomerAction.VIEW_DETAILS -> Triple(
            R.drawable.ic_customer,
            if (noRemarks) R.string.customer_view_title else R.string.delivery_pending_view_details,
            R.color.secondary_text,
        )
        else -> error("待送货更多操作不支持 $action")
    }.let { (icon, label, color) ->
        IconTextAction(
            iconRes = icon,
            tintColorRes = if (noRemarks) R.color.secondary_text else color,
            label = context.getString(label),
        ) { dispatch(action) }
    }

    private fun addDivider(
        tag: String? = null,
        gap: Int,
    ) {
        addView(
            divider().apply { this.tag = tag },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(1),
            ).withTopMargin(dp(gap)),
        )
    }

    /**
     * Dividers are hidden from accessibility so screen readers skip these purely decorative lines.
     */
    private fun divider(): View = View(context).apply {
        setBackgroundColor(context.getColor(R.color.delivery_card_border))
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * Every text on the card goes through here. Turning off font padding makes the text height
     * follow the glyphs, so the small margins line up. Bold keeps the current typeface and only
     * changes its style.
     */
    private fun cardText(
        value: String,
        sp: Float,
        colorRes: Int = R.color.primary_text,
        bold: Boolean = false,
    ): TextView = TextView(context).apply {
        text = value
        textSize = sp
        includeFontPadding = false
        setTextColor(context.getColor(colorRes))
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    private companion object {
        const val ACTION_HEIGHT_DP = 44
    }
}
