/*
 * Chooses the released-boxes value color: accent only when receiving goods is the primary action
 * and editing is allowed.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

internal fun resolvePurchaseReleasedBoxesValueColor(
    primaryAction : PurchaseCustomerPrimaryAction,
    editable : Boolean
) : Int {

    return if (primaryAction == PurchaseCustomerPrimaryAction.RECEIVE_GOODS && editable) {
        R.color.accent
    } else {
        R.color.purchase_non_action_statistic_value
    }
}

/*
 * Builds one customer card in a pending-purchase list as a vertical LinearLayout, rebuilt from
 * scratch on every bind call. When the primary action is receiving goods, bind hands the whole
 * card to PurchaseAwaitingReceiptCardView and remembers its expanded state per release key.
 * Otherwise it lays out a header, an optional remarks block, a ledger row, a note for negative
 * balances and an action footer. Whether any remark text exists switches the colours, padding and
 * labels of the whole card. The move up/down option views are kept in movementViews so
 * updateMovement can change their enabled state later without a full rebind.
 */
internal class PurchasePendingCustomerItem(context: Context) : LinearLayout(context) {
    /**
     * Identifies which release the receipt card's expanded state belongs to, so that state
     * survives rebinds of the same release and resets for a different one.
     */
    private var receiptKey = ""
    private var receiptExpanded = false
    /**
     * Priority from the last bind; updateMovement reads it so urgent customers keep both move
     * options disabled.
     */
    private var pendingPriority = PurchaseCustomerPriority.NORMAL

    // Move up/down option views with their actions, refreshed in place by updateMovement.
    private val movementViews = mutableListOf<Pair<IconTextActionView, IconTextAction>>()

    init {
        orientation = VERTICAL
        background = BusinessVisualStyle.createSurface(context, R.color.card_background, 8, R.color.delivery_card_border)
    }

    /**
     * Lets the owner refresh move up/down availability, for example after a reorder, without
     * rebuilding the card. It only affects views recorded by the last addActions call, so it does
     * nothing on a receipt card or a card bound with showActions false.
     */
    internal fun updateMovement(up: Boolean, down: Boolean) {
        movementViews.forEach { (view, action) ->
            val enabled = pendingPriority == PurchaseCustomerPriority.NORMAL && if (action.iconRes == R.drawable.ic_delivery_move_up) up else down
            // The stored action is copied with the new flag and rebound only when the state
            // actually changes. The stored pair still holds the action from bind time, so every
            // copy starts from that original.
            if (view.isEnabled != enabled) view.bind(action.copy(enabled = enabled))
        }
    }

    fun bind(
        customer: PurchasePendingCustomer,
        onAction: (PurchasePendingCustomerAction, PurchasePendingCustomer) -> Unit,
        canMoveUp: Boolean,
        canMoveDown: Boolean,
        primaryAction: PurchaseCustomerPrimaryAction = PurchaseCustomerPrimaryAction.RELEASE_EMPTY_BOXES,
        showActions: Boolean = true,
        receiptIsPreferred: Boolean = false,
    ) {
        // Every bind starts from an empty layout, and the movement list is cleared with it.
        // Otherwise updateMovement would keep touching views that are no longer attached.
        removeAllViews()
        movementViews.clear()
        pendingPriority = customer.priority

        if (primaryAction == PurchaseCustomerPrimaryAction.RECEIVE_GOODS) {
            // A missing or blank releaseId falls back to a composite key. For example, task "T1"
            // and customer "C9" give "T1:C9".
            val releaseKey = customer.releaseId?.takeIf { it.isNotBlank() }
                ?: "${customer.taskKey}:${customer.customerId}"
            if (receiptKey != releaseKey) {
                receiptKey = releaseKey
                // Collapses the receipt card whenever this view is reused for a different release.
                receiptExpanded = false
            }
            setPadding(dp(14), dp(12), dp(14), dp(12))
            background = BusinessVisualStyle.createSurface(context, R.color.card_background, 8, R.color.delivery_card_border)
            elevation = 0f
            addView(
                PurchaseAwaitingReceiptCardView(
                    context = context,
                    customer = customer,
                    showActions = showActions,
                    isPreferred = receiptIsPreferred,
                    expanded = receiptExpanded,
                    onExpansion = { receiptExpanded = it },
                    onAction = onAction,
                ),
                matchWidthWrapHeightParams(),
            )
            // Clears any description left from an earlier pending-layout bind. The embedded
            // receipt card then provides its own content.
            contentDescription = null
            return
        }

        // A null result means both remarks are blank. noRemarks then selects the tinted surface,
        // larger accent, compact ledger and icon-only options toggle throughout the card.
        val remarks = createRemarks(customer)
        val noRemarks = remarks == null
        background = BusinessVisualStyle.createSurface(
            context,
            if (noRemarks) R.color.pending_card_no_remarks_surface else R.color.card_background,
            8,
            R.color.delivery_card_border,
        )
        elevation = 0f
        setPadding(dp(14), dp(12), dp(14), dp(12))

        addView(
            createHeader(
                customer,
                noRemarks,
                if (showActions) {
                    { onAction(PurchasePendingCustomerAction.VIEW_DETAILS, customer) }
                } else {
                    null
                },
            )
        )
        // The tagged divider under the header appears only for urgent customers whose card also
        // has remarks.
        if (!noRemarks && customer.priority == PurchaseCustomerPriority.URGENT) {
            addDivider("purchase.pending.urgentDivider", 8)
        }

        remarks?.let {
            addView(it, matchWidthWrapHeightParams().withTopMargin(dp(8)))
        }

        addView(
            createFinancialSummary(customer = customer, noRemarks = noRemarks),
            matchWidthWrapHeightParams().withTopMargin(dp(10)),
        )

        // A negative debt or a negative empty-box count adds an explanatory note. The same
        // condition adds the hint to the spoken description below.
        if (customer.debtAmount.signum() < 0 || customer.emptyBoxes < 0) {
            addView(
                customerBalanceDirectionNote(context),
                matchWidthWrapHeightParams().withTopMargin(dp(5)),
            )
        }

        if (showActions) {
            if (!noRemarks) addDivider(gap = 10)
            addActions(
                customer = customer,
                canMoveUp = canMoveUp,
                canMoveDown = canMoveDown,
                noRemarks = noRemarks,
                dispatch = { action -> onAction(action, customer) },
            )
        }

        // Replaces the children's text for accessibility with one summary. It reads name, priority
        // label, debt, empty boxes and estimated boxes, joined with full-width commas. Short flags
        // are added for a non-blank customer or task remark, and the negative-balance hint where
        // it applies.
        contentDescription = buildString {
            append(customer.customerName)
            append('，')
            append(
                context.getString(
                    if (customer.priority == PurchaseCustomerPriority.URGENT) {
                        R.string.delivery_customer_priority_urgent
                    } else {
                        R.string.delivery_customer_priority_normal
                    }
                )
            )
            append('，')
            append(context.getString(R.string.delivery_customer_debt))
            append(customer.debtAmount.toPurchaseMoneyText())
            append('，')
            append(context.getString(R.string.delivery_customer_empty_boxes_value, customer.emptyBoxes))
            append('，')
            append(context.getString(R.string.delivery_customer_estimated_boxes_value, customer.estimatedBoxes))
            if (!customer.customerRemark.isNullOrBlank()) append("，有客户备注")
            if (!customer.deliveryRemark.isNullOrBlank()) append("，有任务备注")
            if (customer.debtAmount.signum() < 0 || customer.emptyBoxes < 0) {
                append('，')
                append(context.getString(R.string.customer_balance_negative_hint))
            }
        }
    }

    private fun createHeader(
        customer: PurchasePendingCustomer,
        noRemarks: Boolean,
        openDetails: (() -> Unit)?,
    ): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            // The name stays on one line with an end ellipsis, so a long name never pushes the box
            // count out of the row.
            addView(cardText(customer.customerName, 16f, bold = true).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                if (openDetails != null) {
                    // mutate() gives this chevron its own state, so tinting it does not change the
                    // shared drawable used elsewhere.
                    val icon = context.getDrawable(R.drawable.ic_navigation_chevron_right)?.mutate()
                    icon?.setBounds(0, 0, dp(13), dp(13))
                    icon?.setTint(context.getColor(R.color.secondary_text))
                    setCompoundDrawablesRelative(null, null, icon, null)
                    compoundDrawablePadding = dp(4)
                    background = resolveBorderlessSelectableBackground(context)
                    setOnClickListener { openDetails() }
                    isFocusable = true
                }
            }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

            addView(LinearLayout(context).apply {
                orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(createPriorityBadge(customer))
                // Shows the missing-location label only when navigation is unavailable. The same
                // flag makes the options menu offer LOCATE instead of NAVIGATE.
                if (!customer.navigationAvailable) {
                    addView(
                        cardText(context.getString(R.string.delivery_pending_location_missing), 11f, R.color.secondary_text),
                        LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).withStartMargin(dp(7)),
                    )
                }
            }, matchWidthWrapHeightParams().withTopMargin(dp(5)))
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        addView(LinearLayout(context).apply {
            orientation = VERTICAL; gravity = Gravity.END
            addView(cardText(context.getString(R.string.delivery_customer_estimated_boxes), 11f, R.color.secondary_text).apply {
                maxLines = 1
            }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            // This is drawn at 28sp with bold text, then its text is replaced below by a spanned
            // copy of the same string.
            addView(cardText(
                context.getString(R.string.delivery_customer_estimated_boxes_value, customer.estimatedBoxes),
                28f,
                if (noRemarks) R.color.pending_card_no_remarks_accent else R.color.primary_text,
                bold = true,
            ).apply {
                val value = context.getString(R.string.delivery_customer_estimated_boxes_value, customer.estimatedBoxes)
                val styled = SpannableString(value)
                // Shrinks only the last character of the formatted value to 0.42857143 of 28sp,
                // which is 12sp. This assumes the formatted string is never empty, because an
                // empty string would give a span start of -1.
                styled.setSpan(RelativeSizeSpan(0.42857143f), value.length - 1, value.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                text = styled
            }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).withTopMargin(dp(2)))
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).withStartMargin(dp(10)))
    }

    /**
     * Any priority other than URGENT becomes NORMAL. This reuses DeliveryCustomerPriority's label,
     * text colour and background resources for the badge.
     */
    private fun createPriorityBadge(customer: PurchasePendingCustomer): TextView {
        val priority = if (customer.priority == PurchaseCustomerPriority.URGENT) {
            DeliveryCustomerPriority.URGENT
        } else {
            DeliveryCustomerPriority.NORMAL
        }
        return cardText(
            context.getString(priority.labelRes),
            11f,
            priority.colorRes,
            bold = true,
        ).apply {
            setPadding(dp(6), dp(2), dp(6), dp(2))
            background = BusinessVisualStyle.createSurface(context, priority.backgroundRes, 4)
        }
    }

    private fun createRemarks(customer: PurchasePendingCustomer): View? {
        // Remarks are trimmed first, so text made only of whitespace counts as no remark.
        val taskRemark = customer.deliveryRemark?.trim().orEmpty()
        val customerRemark = customer.customerRemark?.trim().orEmpty()
        if (taskRemark.isEmpty() && customerRemark.isEmpty()) return null
        val remarkContent = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(dp(8), dp(6), dp(8), dp(6))
            if (taskRemark.isNotEmpty()) addView(remarkRow(R.string.delivery_pending_task_remark, taskRemark, bold = true))
            if (customerRemark.isNotEmpty()) {
                addView(
                    remarkRow(R.string.delivery_pending_customer_remark, customerRemark),
                    matchWidthWrapHeightParams().withTopMargin(if (taskRemark.isEmpty()) 0 else dp(2)),
                )
            }
        }
        return LinearLayout(context).apply {
            orientation = HORIZONTAL
            // Clips the children to the rounded background outline, so the 2dp accent strip on the
            // start edge follows the 4dp corners.
            clipToOutline = true
            background = BusinessVisualStyle.createSurface(context, R.color.notification_banner_background, 4)
            addView(
                View(context).apply { setBackgroundColor(context.getColor(R.color.message_info_border)) },
                LayoutParams(dp(2), LayoutParams.MATCH_PARENT),
            )
            addView(remarkContent, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    /**
     * The label keeps its natural width, and the remark fills the rest in at most two lines,
     * ending in an ellipsis. Only the task remark is passed bold.
     */
    private fun remarkRow(labelRes: Int, remark: String, bold: Boolean = false): LinearLayout =
        LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.TOP
            addView(cardText(context.getString(labelRes), 11f, R.color.secondary_text))
            addView(cardText(remark, 12f, bold = bold).apply {
                maxLines = 2; ellipsize = TextUtils.TruncateAt.END
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).withStartMargin(dp(7)))
        }

    private fun createFinancialSummary(
        customer: PurchasePendingCustomer,
        noRemarks: Boolean,
    ): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        tag = "purchase.pending.ledger"
        // Picks between two debt format strings, depending on whether the card has remarks.
        val debtRes = if (noRemarks) R.string.delivery_customer_debt_value else R.string.delivery_customer_debt_summary_value
        addView(
            ledgerField(
                labelRes = R.string.delivery_customer_debt,
                value = context.getString(debtRes, customer.debtAmount.toPurchaseMoneyText()),
                compact = noRemarks,
            ),
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.4f),
        )
        // Cards without remarks put the ledger on its own padded, tinted panel. Cards with remarks
        // separate the two fields with a 1dp vertical divider instead.
        if (noRemarks) {
            setPadding(dp(9), dp(8), dp(9), dp(8))
            background = BusinessVisualStyle.createSurface(context, R.color.pending_card_no_remarks_ledger, 5)
        } else {
            addView(divider().apply { layoutParams = LayoutParams(dp(1), LayoutParams.MATCH_PARENT).apply {
                marginStart = dp(6); marginEnd = dp(8)
            }})
        }
        val cardsView = ledgerField(
            labelRes = R.string.delivery_customer_empty_boxes,
            value = context.getString(R.string.delivery_customer_empty_boxes_value, customer.emptyBoxes),
            compact = noRemarks,
        ).let { field ->
            if (noRemarks) {
                // In compact mode the empty-box field keeps its natural width inside a wrapper.
                // This pushes it against the end edge of its weighted slot.
                LinearLayout(context).apply {
                    gravity = Gravity.END or Gravity.CENTER_VERTICAL
                    addView(field, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
                }
            } else field
        }
        addView(cardsView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
            if (noRemarks) marginStart = dp(8)
        })
    }

    private fun ledgerField(labelRes: Int, value: String, compact: Boolean): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        addView(cardText(context.getString(labelRes), 11f, R.color.secondary_text))
        addView(cardText(value, 13f, bold = true).apply {
            // Compact values stay on one line and shrink in 1sp steps from 13sp down to 10sp to
            // fit, instead of wrapping.
            if (compact) {
                maxLines = 1
                setAutoSizeTextTypeUniformWithConfiguration(10, 13, 1, TypedValue.COMPLEX_UNIT_SP)
            }
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).withStartMargin(dp(4)))
    }

    private fun addActions(
        customer: PurchasePendingCustomer,
        canMoveUp: Boolean,
        canMoveDown: Boolean,
        noRemarks: Boolean,
        dispatch: (PurchasePendingCustomerAction) -> Unit,
    ) {
        // The extra options start hidden and are shown only by the "more" button below.
        val optionsContainer = LinearLayout(context).apply {
            orientation = VERTICAL
            visibility = View.GONE
            tag = "purchase.pending.options"
            if (noRemarks) {
                setPadding(0, dp(3), 0, dp(3))
                background = BusinessVisualStyle.createSurface(context, R.color.pending_card_no_remarks_menu, 6)
            }
        }
        val moreButton = footerButton(R.string.delivery_pending_more).apply {
            tag = "purchase.pending.more"
            setTextColor(context.getColor(R.color.secondary_text))
            setIcon(R.drawable.ic_receivable_layout_grid)
            compoundDrawablePadding = dp(4)
            background = resolveBorderlessSelectableBackground(context)
            setOnClickListener {
                // Each tap flips visibility. The new state then picks either an icon plus spoken
                // description (no remarks) or a visible text label (with remarks).
                val expanded = optionsContainer.visibility != View.VISIBLE
                optionsContainer.visibility = if (expanded) View.VISIBLE else View.GONE
                if (noRemarks) {
                    setIcon(if (expanded) R.drawable.ic_receivable_chevron_up else R.drawable.ic_receivable_layout_grid)
                    contentDescription = context.getString(
                        if (expanded) R.string.purchase_carrier_options_expanded else R.string.purchase_carrier_options_collapsed
                    )
                } else {
                    setText(if (expanded) R.string.delivery_pending_collapse else R.string.delivery_pending_more)
                    // Reuses the label just set, so the spoken text matches the visible text.
                    contentDescription = text
                }
            }
        }
        val row = LinearLayout(context).apply {
            orientation = HORIZONTAL
            // Footer widths are fixed at 84dp for "more" and 72dp for cancel, with the release
            // button taking the rest. All three are 44dp tall.
            addView(moreButton, LayoutParams(dp(84), dp(44)))
            // When cancellation is not allowed, the button is dimmed and gets no click listener.
            addView(footerButton(R.string.purchase_cancellation_status, customer.canCancel) {
                dispatch(PurchasePendingCustomerAction.CANCEL_DELIVERY)
            }, LayoutParams(dp(72), dp(44)).withStartMargin(dp(8)))
            // The filled main button always dispatches RELEASE_EMPTY_BOXES. Cards with the
            // receive-goods primary action never reach this code.
            addView(
                footerButton(
                    labelRes = R.string.purchase_action_release_empty_boxes,
                    filled = true,
                    filledColor = if (noRemarks) R.color.pending_card_no_remarks_accent else R.color.delivery_customer_action_background,
                ) { dispatch(PurchasePendingCustomerAction.RELEASE_EMPTY_BOXES) },
                LayoutParams(0, dp(44), 1f).withStartMargin(dp(8)),
            )
        }
        addView(row, matchWidthWrapHeightParams().withTopMargin(dp(if (noRemarks) 10 else 8)))

        // The divider above the options appears only for cards with remarks. Cards without remarks
        // use the tinted menu surface instead.
        if (!noRemarks) optionsContainer.addView(divider(), LayoutParams(LayoutParams.MATCH_PARENT, dp(1)))
        // The menu order is navigate or locate, move up, move down, details. Moves start enabled
        // only for NORMAL priority with the caller's flag set, which is the same rule
        // updateMovement applies.
        val actions = listOf(
            menuAction(
                if (customer.navigationAvailable) PurchasePendingCustomerAction.NAVIGATE
                else PurchasePendingCustomerAction.LOCATE,
                noRemarks,
                dispatch,
            ),
            menuAction(PurchasePendingCustomerAction.MOVE_UP, noRemarks, dispatch)
                .copy(enabled = canMoveUp && customer.priority == PurchaseCustomerPriority.NORMAL),
            menuAction(PurchasePendingCustomerAction.MOVE_DOWN, noRemarks, dispatch)
                .copy(enabled = canMoveDown && customer.priority == PurchaseCustomerPriority.NORMAL),
            menuAction(PurchasePendingCustomerAction.VIEW_DETAILS, noRemarks, dispatch),
        )
        val actionRow = LinearLayout(context).apply { orientation = HORIZONTAL }
        actions.forEach { action ->
            val actionView = IconTextActionView(context = context, iconSizeDp = 15, labelTextSizeSp = 11f)
            actionView.bind(action)
            // Move views are recorded by icon resource. updateMovement must use the same icons to
            // tell up from down.
            if (action.iconRes == R.drawable.ic_delivery_move_up || action.iconRes == R.drawable.ic_delivery_move_down) {
                movementViews.add(actionView to action)
            }
            actionView.applyCompactLabelStyle(action.tintColorRes)
            actionRow.addView(actionView, LayoutParams(0, dp(44), 1f))
        }
        optionsContainer.addView(actionRow, matchWidthWrapHeightParams().withTopMargin(if (noRemarks) 0 else dp(3)))
        addView(optionsContainer, matchWidthWrapHeightParams().withTopMargin(dp(8)))
    }

    private fun TextView.setIcon(iconRes: Int) {
        val icon = context.getDrawable(iconRes)?.mutate()
        icon?.setBounds(0, 0, dp(15), dp(15))
        icon?.setTint(context.getColor(R.color.secondary_text))
        setCompoundDrawablesRelative(icon, null, null, null)
    }

    private fun footerButton(
        labelRes: Int,
        enabled: Boolean = true,
        filled: Boolean = false,
        filledColor: Int = R.color.delivery_customer_action_background,
        onClick: (() -> Unit)? = null,
    ): TextView =
        cardText(context.getString(labelRes), 13f, if (filled) R.color.card_background else R.color.primary_text, bold = filled).apply {
            gravity = Gravity.CENTER; maxLines = 1
            contentDescription = text
            // Enabled buttons get a clickable surface. Disabled buttons get a plain surface with
            // the same colours.
            background = if (enabled) {
                BusinessVisualStyle.createClickableSurface(
                    context,
                    if (filled) filledColor else R.color.card_background,
                    6,
                    if (filled) null else R.color.delivery_card_border,
                )
            } else {
                BusinessVisualStyle.createSurface(
                    context,
                    if (filled) filledColor else R.color.card_background,
                    6,
                    if (filled) null else R.color.delivery_card_border,
                )
            }
            this.isEnabled = enabled
            isFocusable = enabled
            // Dims disabled buttons to 42% opacity, so they stay visible but clearly inactive.
            alpha = if (enabled) 1f else 0.42f
            // No listener is set when onClick is null. The "more" button relies on this because it
            // installs its own toggle listener after creation.
            if (enabled && onClick != null) setOnClickListener { onClick() }
        }

    private fun menuAction(
        action: PurchasePendingCustomerAction,
        noRemarks: Boolean,
        dispatch: (PurchasePendingCustomerAction) -> Unit,
    ): IconTextAction {
        // Maps each supported action to its icon and label. Any other action throws
        // IllegalStateException, so only these five may reach the menu. On cards without remarks,
        // details uses a different label.
        val (iconRes, labelRes) = when (action) {
            PurchasePendingCustomerAction.NAVIGATE -> R.drawable.ic_delivery_navigation to R.string.delivery_pending_view_navigation
            PurchasePendingCustomerAction.LOCATE -> R.drawable.ic_customer_location to R.string.delivery_pending_add_location
            PurchasePendingCustomerAction.MOVE_UP -> R.drawable.ic_delivery_move_up to R.string.delivery_action_move_up
            PurchasePendingCustomerAction.MOVE_DOWN -> R.drawable.ic_delivery_move_down to R.string.delivery_action_move_down
            PurchasePendingCustomerAction.VIEW_DETAILS -> R.drawable.ic_customer to if (noRemarks) R.string.customer_view_title else R.string.delivery_pending_view_details
            else -> error("待进货更多操作不支持 $action")
        }
        // Cards without remarks draw every option in secondary text colour. Otherwise navigate and
        // locate get their own accent colours.
        val tint = if (noRemarks) R.color.secondary_text else when (action) {
            PurchasePendingCustomerAction.NAVIGATE -> R.color.delivery_customer_action_background
            PurchasePendingCustomerAction.LOCATE -> R.color.customer_pending_collection_hint
            else -> R.color.secondary_text
        }
        return IconTextAction(
            iconRes = iconRes,
            tintColorRes = tint,
            label = context.getString(labelRes),
            onClick = { dispatch(action) },
        )
    }

    /**
     * gap is in dp and becomes the top margin. The optional tag lets a specific divider be found
     * later.
     */
    private fun addDivider(tag: String? = null, gap: Int) {
        addView(divider().apply { this.tag = tag }, LayoutParams(LayoutParams.MATCH_PARENT, dp(1)).withTopMargin(dp(gap)))
    }

    private fun divider(): View = View(context).apply {
        setBackgroundColor(context.getColor(R.color.delivery_card_border))
        // Dividers are only decorative, so screen readers skip them.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    private fun cardText(
        value: String,
        size: Float,
        colorRes: Int = R.color.primary_text,
        bold: Boolean = false,
    ): TextView =
        TextView(context).apply {
            // Font padding is removed so the tight dp margins between text rows line up.
            text = value; textSize = size; includeFontPadding = false
            setTextColor(context.getColor(colorRes))
            // Bold keeps the current typeface family and only changes its style.
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    private companion object {
        @Deprecated("Do not use.")
        const val ACTION_HEIGHT_DP = 44
    }
}
