/*
 * Builds one pending-payment customer card as a vertical LinearLayout, in either the delivery
 * layout through bind or the store-collection layout through bindStoreCollection. Each bind call
 * closes any open options popup and removes all child views. It then rebuilds, from the same
 * PendingPaymentCustomer, a header, a statistic row, an optional difference-handling view and an
 * action row, so the card can be rebound freely. Every clickable part reports back through the
 * single onAction callback with an action value and the customer. The only state kept between
 * calls is optionsPopup, the menu opened from the header's more-options text, which is closed on
 * rebind, when a new menu opens and on detach.
 *
 * Turns a pending-payment customer's payment method type into how its card looks and behaves. It
 * picks value colours, the fixed order of bottom-bar actions and the icon for each action.
 * resolvePaymentDetailsType decides which kind of details the VIEW_PAYMENT action opens, and that
 * choice also selects that action's icon. The store-collection list starts from visibleCardActions
 * and can only remove an entry from it.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.zendalia.deviceinfo.R

/**
 * Init applies the delivery padding, surface and elevation once. bindStoreCollection overwrites
 * the padding and surface, and bind sets neither, so whatever was applied last stays on the view.
 */
class PendingPaymentCustomerItem(context: Context) : LinearLayout(context) {

    /**
     * Holds the menu currently shown, so that a rebind, a second menu or detachment can close it.
     * It is null whenever no menu is open.
     */
    private var optionsPopup: PopupWindow? = null

    init {
        orientation = VERTICAL
        val padding = dp(14)
        setPadding(padding, dp(12), padding, dp(12))
        background = BusinessVisualStyle.createSurface(
            context = context,
            fillColorRes = R.color.card_background,
            cornerRadiusDp = CARD_CORNER_RADIUS_DP,
            strokeColorRes = R.color.delivery_card_border
        )
        // Elevation is set only here, so it also stays in place when bindStoreCollection swaps the
        // surface.
        elevation = dp(CARD_ELEVATION_DP).toFloat()
    }

    fun bind(
        customer: PendingPaymentCustomer,
        onAction: (PendingPaymentCustomerAction, PendingPaymentCustomer) -> Unit,
        showActions: Boolean = true
    ) {
        // Closing the popup first keeps an open menu from firing actions for the customer that was
        // bound before this call.
        dismissOptionsPopup()
        // Children are rebuilt from scratch on each call, so a reused card never keeps rows from
        // an earlier customer or from the store layout.
        removeAllViews()
        addView(createHeader(customer, onAction, showActions))
        addView(
            createPaymentInformationRow(customer, onAction, showActions),
            matchWidthWrapHeightParams().withTopMargin(dp(9))
        )
        // 差额处理说明放在收款信息之后、操作栏之前。
        addSpecialDifferenceDecisionView(customer, topMarginDp = 7)
        // When showActions is false, the header also drops the more-options text and the payment
        // method field is not clickable, which leaves a read-only card.
        if (showActions) {
            addView(
                createActionsRow(customer, onAction),
                matchWidthWrapHeightParams().withTopMargin(dp(8))
            )
        }
        // The description is set on the card itself, so accessibility services read one summary of
        // name, method, amount and box count.
        contentDescription = createCustomerDescription(customer)
    }

    /**
     * 门店端收款复用客户卡容器。
     */
    fun bindStoreCollection(
        customer: PendingPaymentCustomer,
        sourceLabel: String?,
        applicantName: String,
        applicationTime: String,
        showApplicationInformation: Boolean,
        allowPaymentDetails: Boolean,
        onAction: (PendingPaymentCustomerAction, PendingPaymentCustomer) -> Unit
    ) {
        // Same reset order as bind: close the menu that captured the previous customer, then drop
        // every old child before rebuilding.
        dismissOptionsPopup()
        removeAllViews()
        // These padding and surface values replace the ones from init and stay after this call,
        // since bind does not set them back.
        val padding = dp(12)
        setPadding(padding, dp(9), padding, dp(9))
        background = BusinessVisualStyle.createSurface(
            context = context,
            fillColorRes = R.color.card_background,
            cornerRadiusDp = STORE_CARD_CORNER_RADIUS_DP,
            strokeColorRes = R.color.delivery_customer_action_background
        )
        addView(createStoreHeader(customer, sourceLabel, onAction))
        // Only the applicant row is optional here. The payment row, the difference view check and
        // the store action row are always added.
        if (showApplicationInformation) {
            addView(
                createStoreApplicationInformationRow(applicantName, applicationTime),
                matchWidthWrapHeightParams().withTopMargin(dp(2))
            )
        }
        addView(
            createStorePaymentInformationRow(customer, onAction),
            matchWidthWrapHeightParams().withTopMargin(dp(5))
        )
        // 差额处理说明与配送业务使用同一组件。
        addSpecialDifferenceDecisionView(customer, topMarginDp = 5)
        addView(
            createStoreActionsRow(customer, allowPaymentDetails, onAction),
            matchWidthWrapHeightParams().withTopMargin(dp(6))
        )
        // listOfNotNull drops a null sourceLabel and the skipped application text. For example,
        // with no source label and showApplicationInformation false, the description is just the
        // customer summary with no separator.
        contentDescription = listOfNotNull(
            sourceLabel,
            createCustomerDescription(customer),
            if (showApplicationInformation) {
                context.getString(
                    R.string.store_pending_collection_application_description,
                    applicantName,
                    applicationTime
                )
            } else {
                null
            }
        ).joinToString("，")
    }

    /**
     * Dismissing before calling super keeps the popup window from staying on screen after its
     * anchor has left the window.
     */
    override fun onDetachedFromWindow() {
        dismissOptionsPopup()
        super.onDetachedFromWindow()
    }

    private fun createHeader(
        customer: PendingPaymentCustomer,
        onAction: (PendingPaymentCustomerAction, PendingPaymentCustomer) -> Unit,
        showActions: Boolean
    ): LinearLayout = LinearLayout(context).apply {
        // The name gets zero width and weight 1, so it fills the row and pushes the more-options
        // text to the end edge.
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(
            createCustomerName(customer.customerName),
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        )
        if (showActions) {
            addView(createMoreOptionsAction(customer, onAction))
        }
    }

    /**
     * 收款来源显示为独立标签；更多操作由同一弹窗承载。
     */
    private fun createStoreHeader(
        customer: PendingPaymentCustomer,
        sourceLabel: String?,
        onAction: (PendingPaymentCustomerAction, PendingPaymentCustomer) -> Unit
    ): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Unlike the delivery header, the name wraps its content but is capped at
        // STORE_CUSTOMER_NAME_MAX_WIDTH_DP with an end ellipsis. This keeps the source label
        // directly after the name.
        addView(
            createCustomerName(customer.customerName).apply {
                maxWidth = dp(STORE_CUSTOMER_NAME_MAX_WIDTH_DP)
                ellipsize = TextUtils.TruncateAt.END
            },
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        )
        // A null sourceLabel adds neither the label nor its start margin.
        if (sourceLabel != null) {
            addView(
                TextView(context).apply {
                    text = sourceLabel
                    textSize = 11f
                    maxLines = 1
                    gravity = Gravity.CENTER
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(context.getColor(R.color.delivery_control_navy))
                    setPadding(dp(8), dp(2), dp(8), dp(2))
                    background = BusinessVisualStyle.createSurface(
                        context = context,
                        fillColorRes = R.color.delivery_page_background,
                        cornerRadiusDp = STORE_SOURCE_CORNER_RADIUS_DP
                    )
                },
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    marginStart = dp(8)
                }
            )
        }
        // An empty view with weight 1 takes the leftover width, keeping the more-options text at
        // the end whatever the name and label widths are.
        addView(View(context), LayoutParams(0, 0, 1f))
        // These layout params replace the ones createMoreOptionsAction sets on the text, giving
        // the store header its own shorter action height.
        addView(
            createMoreOptionsAction(customer, onAction),
            LayoutParams(LayoutParams.WRAP_CONTENT, dp(STORE_HEADER_ACTION_HEIGHT_DP)).apply {
                marginStart = dp(4)
            }
        )
    }

    private fun createStoreApplicationInformationRow(
        applicantName: String,
        applicationTime: String
    ): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Weights 0.38 and 0.62 split the row width. The time field aligns to its end, so the
        // applicant and the time sit against opposite edges.
        addView(
            createStoreApplicationField(R.string.store_pending_payment_applicant, applicantName),
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.38f)
        )
        addView(
            createStoreApplicationField(
                R.string.store_pending_payment_application_time,
                applicationTime,
                Gravity.END
            ),
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.62f)
        )
    }

    /**
     * Places a label and a bold value on one line with a 5dp gap. Only the value is limited to one
     * line and ellipsized, so a long value is cut before the label is.
     */
    private fun createStoreApplicationField(
        labelRes: Int,
        value: String,
        fieldGravity: Int = Gravity.START
    ): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = fieldGravity
        addView(
            TextView(context).apply {
                setText(labelRes)
                textSize = 12f
                setTextColor(context.getColor(R.color.secondary_text))
            }
        )
        addView(
            TextView(context).apply {
                text = value
                textSize = 12f
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(context.getColor(R.color.delivery_control_navy))
            },
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                marginStart = dp(5)
            }
        )
    }

    /**
     * Shared by both headers. It sets one line only, and the store header adds the width cap and
     * ellipsis on top.
     */
    private fun createCustomerName(customerName: String): TextView = TextView(context).apply {
        text = customerName
        textSize = 18f
        maxLines = 1
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(context.getColor(R.color.primary_text))
    }

    /**
     * The text sets its own layout params, which createHeader relies on by adding it without
     * params. A click opens the options menu anchored to this text.
     */
    private fun createMoreOptionsAction(
        customer: PendingPaymentCustomer,
        onAction: (PendingPaymentCustomerAction, PendingPaymentCustomer) -> Unit
    ): TextView = TextView(context).apply {
        setText(R.string.delivery_action_more_options)
        textSize = 13f
        maxLines = 1
        gravity = Gravity.CENTER
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(context.getColor(R.color.accent))
        // Only start padding is set, so the label ends flush with the header's end edge.
        setPadding(dp(8), 0, 0, 0)
        isClickable = true
        isFocusable = true
        contentDescription = context.getString(R.string.delivery_action_more_options)
        background = resolveBorderlessSelectableBackground(context)
        setOnClickListener {
            showOptionsPopup(this, customer, onAction)
        }
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, dp(HEADER_ACTION_HEIGHT_DP))
    }

    private fun showOptionsPopup(
        anchor: View,
        customer: PendingPaymentCustomer,
        onAction: (PendingPaymentCustomerAction, PendingPaymentCustomer) -> Unit
    ) {
        // Only one menu can be open at a time, so an existing one is closed before a new one is
        // built.
        dismissOptionsPopup()
        // The list order is the order of the rows in the menu. Each pair holds the action passed
        // to onAction and its label resource.
        val actions = listOf(
            PendingPaymentCustomerAction.ADD_DEPOSIT to R.string.delivery_payment_add_deposit,
            PendingPaymentCustomerAction.DEDUCT_DEPOSIT to R.string.delivery_payment_deduct_deposit,
            PendingPaymentCustomerAction.COPY_INFO to R.string.delivery_action_copy_info
        )
        // Declared lateinit because the item click lambdas need to close a popup that is created
        // later. It is assigned before showAsDropDown, so no click can reach it uninitialized.
        lateinit var popup: PopupWindow
        val menuCard = LinearLayout(context).apply {
            orientation = VERTICAL
            val OptionsMenuPadding = dp(4)
            setPadding(OptionsMenuPadding, OptionsMenuPadding, OptionsMenuPadding, OptionsMenuPadding)
            background = BusinessVisualStyle.createSurface(
                context = context,
                fillColorRes = R.color.card_background,
                cornerRadiusDp = OPTIONS_CORNER_RADIUS_DP,
                strokeColorRes = R.color.delivery_card_border
            )
            // A divider goes before every row except the first, so the three actions give three
            // rows and two dividers.
            actions.forEachIndexed { index, option ->
                if (index > 0) {
                    addView(createOptionsDivider())
                }
                addView(
                    createOptionsMenuItem(option.second) {
                        // The popup closes before onAction runs, so a handler that rebinds this
                        // card or opens a dialog never finds the menu still showing.
                        popup.dismiss()
                        onAction(option.first, customer)
                    },
                    LayoutParams(LayoutParams.MATCH_PARENT, dp(OPTIONS_ROW_HEIGHT_DP))
                )
            }
        }
        val popupWidth = dp(OPTIONS_WIDTH_DP)
        val popupContent = LinearLayout(context).apply { orientation = VERTICAL }
        // The content is first arranged with the pointer on top, as for a menu below the anchor,
        // only so its height can be measured.
        arrangeOptionsPopupContent(popupContent, menuCard, anchor.width, pointsDown = false)
        // Width is exact and height is unspecified, so measuredHeight is the full height of the
        // card plus the pointer, which the placement check needs.
        popupContent.measure(
            MeasureSpec.makeMeasureSpec(popupWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )
        // The anchor's bottom edge on screen and the bottom of the visible display frame let the
        // placement helper decide whether the menu fits below the anchor.
        val visibleFrame = Rect()
        val anchorLocation = IntArray(2)
        anchor.getWindowVisibleDisplayFrame(visibleFrame)
        anchor.getLocationOnScreen(anchorLocation)
        val placement = resolvePendingPaymentPopupPlacement(
            anchorBottom = anchorLocation[1] + anchor.height,
            anchorHeight = anchor.height,
            visibleBottom = visibleFrame.bottom,
            popupHeight = popupContent.measuredHeight,
            gap = dp(OPTIONS_TOP_GAP_DP)
        )
        // Rearranging only swaps the order of the same card and pointer, so the height measured
        // above still holds for this placement.
        if (placement.showAbove) {
            arrangeOptionsPopupContent(popupContent, menuCard, anchor.width, pointsDown = true)
        }
        // The fourth argument makes the popup focusable, so it takes key events such as back and,
        // with isOutsideTouchable, is closed by touches outside it.
        popup = PopupWindow(popupContent, popupWidth, LayoutParams.WRAP_CONTENT, true).apply {
            isOutsideTouchable = true
            elevation = dp(OPTIONS_ELEVATION_DP).toFloat()
            // A transparent drawable gives the window a background without painting over the
            // rounded card corners or around the pointer.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The identity check keeps the dismissal of an older popup from clearing the field
            // once it holds a newer one.
            setOnDismissListener {
                if (optionsPopup === this) {
                    optionsPopup = null
                }
            }
        }
        optionsPopup = popup
        // An x offset of anchor.width minus popupWidth lines up the popup's right edge with the
        // anchor's. For example, a 60px anchor and a 300px popup give -240px. The y offset comes
        // from the placement result.
        popup.showAsDropDown(anchor, anchor.width - popupWidth, placement.verticalOffset)
    }

    /**
     * 弹窗显示在触发点上方时，指针位于卡片底部并指向下方的触发点；否则指针位于卡片顶部。
     */
    private fun arrangeOptionsPopupContent(
        popupContent: LinearLayout,
        menuCard: LinearLayout,
        anchorWidth: Int,
        pointsDown: Boolean
    ) {
        // Clearing first lets the same container be arranged again to flip the pointer direction.
        popupContent.removeAllViews()
        val pointer = PopupAnchorPointerView(context).apply {
            setPointsDown(pointsDown)
        }
        val pointerWidth = dp(OPTIONS_POINTER_WIDTH_DP)
        val pointerHeight = dp(OPTIONS_POINTER_HEIGHT_DP)
        val pointerParams = LayoutParams(pointerWidth, pointerHeight).apply {
            gravity = Gravity.END
            // The popup's right edge matches the anchor's and the pointer has END gravity, so this
            // margin centres the pointer under the anchor, with a minimum of dp(8). A 50px anchor
            // and an 18px pointer give 16px, while a 20px anchor gives (20 - 18) / 2 = 1, which is
            // raised to dp(8).
            marginEnd = ((anchorWidth - pointerWidth) / 2).coerceAtLeast(dp(8))
        }
        // Pointing down means the menu sits above the anchor, so the pointer goes below the card.
        // Otherwise it goes above the card and points up.
        if (pointsDown) {
            popupContent.addView(menuCard, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            popupContent.addView(pointer, pointerParams)
        } else {
            popupContent.addView(pointer, pointerParams)
            popupContent.addView(menuCard, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * Each row carries its label as its contentDescription. The click comes from the caller, which
     * closes the popup before dispatching the action.
     */
    private fun createOptionsMenuItem(labelRes: Int, onClick: () -> Unit): TextView = TextView(context).apply {
        setText(labelRes)
        textSize = 14f
        gravity = Gravity.CENTER_VERTICAL
        setTextColor(context.getColor(R.color.primary_text))
        setPadding(dp(14), 0, dp(14), 0)
        isClickable = true
        isFocusable = true
        background = resolveBorderlessSelectableBackground(context)
        contentDescription = context.getString(labelRes)
        setOnClickListener { onClick() }
    }

    /**
     * A 1dp line inset 10dp on both sides, which the menu places only between rows.
     */
    private fun createOptionsDivider(): View = View(context).apply {
        setBackgroundColor(context.getColor(R.color.page_section_divider))
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, dp(1)).apply {
            marginStart = dp(10)
            marginEnd = dp(10)
        }
    }

    /**
     * Does nothing to a popup when none is open. dismiss also triggers the popup's own listener,
     * and the field is cleared here as well in either case.
     */
    private fun dismissOptionsPopup() {
        optionsPopup?.dismiss()
        optionsPopup = null
    }

    private fun createPaymentInformationRow(
        customer: PendingPaymentCustomer,
        onAction: (PendingPaymentCustomerAction, PendingPaymentCustomer) -> Unit,
        showActions: Boolean
    ): LinearLayout = createAlignedStatisticRow(
        context = context,
        fields = buildList {
            // Field order is payment method, receivable amount, box count. The method field gets
            // its accessibility text and click only when showActions is true, and its colour comes
            // from resolveDeliveryCardStatisticValueColor.
            add(
                AlignedStatisticField(
                    labelRes = R.string.delivery_payment_method,
                    value = customer.paymentMethod,
                    valueColorRes = resolveDeliveryCardStatisticValueColor(showActions),
                    clickContentDescription = if (showActions) {
                        context.getString(
                            R.string.delivery_payment_method_change_accessibility,
                            customer.paymentMethod
                        )
                    } else {
                        null
                    },
                    onClick = if (showActions) {
                        { onAction(PendingPaymentCustomerAction.CHANGE_PAYMENT_METHOD, customer) }
                    } else {
                        null
                    }
                )
            )
            // Amount and box fields are never clickable and always use the non-action value
            // colour, in both card layouts.
            add(
                AlignedStatisticField(
                    labelRes = R.string.delivery_payment_receivable_amount,
                    value = context.getString(
                        R.string.delivery_customer_debt_value,
                        customer.amount.toMoneyText()
                    ),
                    valueColorRes = R.color.delivery_non_action_statistic_value
                )
            )
            add(
                AlignedStatisticField(
                    labelRes = R.string.delivery_payment_box_count,
                    value = context.getString(R.string.delivery_customer_estimated_boxes_value, customer.boxCount),
                    valueColorRes = R.color.delivery_non_action_statistic_value
                )
            )
        },
        style = AlignedStatisticRowStyles.CUSTOMER_SUMMARY
    )

    /**
     * 门店收款按“客户应收、付款方式、收款箱数”排列。
     */
    private fun createStorePaymentInformationRow(
        customer: PendingPaymentCustomer,
        onAction: (PendingPaymentCustomerAction, PendingPaymentCustomer) -> Unit
    ): LinearLayout = createAlignedStatisticRow(
        context = context,
        fields = listOf(
            AlignedStatisticField(
                labelRes = R.string.delivery_payment_receivable_amount,
                value = context.getString(
                    R.string.delivery_customer_debt_value,
                    customer.amount.toMoneyText()
                ),
                valueColorRes = R.color.delivery_non_action_statistic_value
            ),
            AlignedStatisticField(
                labelRes = R.string.delivery_payment_method,
                value = customer.paymentMethod,
                valueColorRes = resolvePendingPaymentMethodValueColor(customer.paymentMethodType),
                clickContentDescription = context.getString(
                    R.string.delivery_payment_method_change_accessibility,
                    customer.paymentMethod
                ),
                onClick = { onAction(PendingPaymentCustomerAction.CHANGE_PAYMENT_METHOD, customer) }
            ),
            AlignedStatisticField(
                labelRes = R.string.delivery_payment_box_count,
                value = context.getString(R.string.delivery_customer_estimated_boxes_value, customer.boxCount),
                valueColorRes = R.color.delivery_non_action_statistic_value
            )
        ),
        style = AlignedStatisticRowStyles.CUSTOMER_SUMMARY
    )

    private fun addSpecialDifferenceDecisionView(
        customer: PendingPaymentCustomer,
        topMarginDp: Int
    ) {
        // The difference view is added only when createDeliveryDifferenceDecisionView returns one.
        // A null result adds nothing, including no top margin.
        createDeliveryDifferenceDecisionView(
            context = context,
            emptyBoxDifference = customer.emptyBoxDifference,
            amountDifference = customer.amountDifference,
            emptyBoxHandling = customer.emptyBoxHandling,
            emptyBoxRemark = customer.emptyBoxRemark,
            amountHandling = customer.amountHandling,
            amountRemark = customer.amountRemark
        )?.let { decisionView ->
            addView(
                decisionView,
                matchWidthWrapHeightParams().withTopMargin(dp(topMarginDp))
            )
        }
    }

    /**
     * 修改收款方式收拢到“收款方式”字段，更多操作收拢到客户名后的更多按钮，均不显示在底部操作栏。
     */
    private fun createActionsRow(
        customer: PendingPaymentCustomer,
        onAction: (PendingPaymentCustomerAction, PendingPaymentCustomer) -> Unit
    ): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL
        // Each action gets zero width and weight 1, so the buttons share the row equally, and
        // every button after the first gets ACTION_GAP_DP at its start. With no actions, the row
        // is still added but empty.
        customer.visibleCardActions().forEachIndexed { index, action ->
            addView(
                createActionView(action, customer, onAction),
                LayoutParams(0, dp(ACTION_HEIGHT_DP), 1f).apply {
                    if (index > 0) {
                        marginStart = dp(ACTION_GAP_DP)
                    }
                }
            )
        }
    }

    private fun createStoreActionsRow(
        customer: PendingPaymentCustomer,
        allowPaymentDetails: Boolean,
        onAction: (PendingPaymentCustomerAction, PendingPaymentCustomer) -> Unit
    ): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL
        // Same equal split as the delivery row, but with the store button height, and
        // allowPaymentDetails is passed to the action filter.
        customer.visibleStoreCollectionActions(allowPaymentDetails).forEachIndexed { index, action ->
            addView(
                createStoreActionView(action, customer, onAction),
                LayoutParams(0, dp(STORE_ACTION_HEIGHT_DP), 1f).apply {
                    if (index > 0) {
                        marginStart = dp(ACTION_GAP_DP)
                    }
                }
            )
        }
    }

    private fun createStoreActionView(
        action: PendingPaymentCustomerAction,
        customer: PendingPaymentCustomer,
        onAction: (PendingPaymentCustomerAction, PendingPaymentCustomer) -> Unit
    ): IconTextActionView = IconTextActionView(
        context = context,
        iconSizeDp = STORE_ACTION_ICON_SIZE_DP,
        labelTextSizeSp = STORE_ACTION_LABEL_SIZE_SP,
        contentLayout = IconTextActionLayout.HORIZONTAL
    ).apply {
        bind(createAction(action, customer, onAction))
        if (action == PendingPaymentCustomerAction.CONFIRM_PAYMENT) {
            // 确认收款使用填充样式，其余动作使用带描边的可点击表面。
            applyFilledCardStyle(
                colorRes = R.color.delivery_customer_action_background,
                cornerRadiusDp = STORE_ACTION_CORNER_RADIUS_DP
            )
        } else {
            // The clickable surface gives non-confirm actions a stroke in the same colour the
            // confirm button is filled with.
            background = BusinessVisualStyle.createClickableSurface(
                context = context,
                fillColorRes = R.color.card_background,
                cornerRadiusDp = STORE_ACTION_CORNER_RADIUS_DP,
                strokeColorRes = R.color.delivery_customer_action_background
            )
        }
    }

    private fun createActionView(
        action: PendingPaymentCustomerAction,
        customer: PendingPaymentCustomer,
        onAction: (PendingPaymentCustomerAction, PendingPaymentCustomer) -> Unit
    ): IconTextActionView = IconTextActionView(
        context = context,
        iconSizeDp = ACTION_ICON_SIZE_DP,
        labelTextSizeSp = 13f,
        contentLayout = IconTextActionLayout.HORIZONTAL
    ).apply {
        bind(createAction(action, customer, onAction))
        if (action == PendingPaymentCustomerAction.CONFIRM_PAYMENT) {
            // 确认收款使用填充样式，其余动作使用描边样式。
            applyFilledCardStyle(
                colorRes = R.color.delivery_customer_action_background,
                cornerRadiusDp = ACTION_CORNER_RADIUS_DP
            )
        } else {
            // The delivery layout uses the outlined style from IconTextActionView, while the store
            // layout builds its own clickable surface.
            applyOutlinedCardStyle(cornerRadiusDp = ACTION_CORNER_RADIUS_DP)
        }
    }

    private fun createAction(
        action: PendingPaymentCustomerAction,
        customer: PendingPaymentCustomer,
        onAction: (PendingPaymentCustomerAction, PendingPaymentCustomer) -> Unit
    ): IconTextAction {
        // The details type chooses the icon for every action and, for VIEW_PAYMENT only, the label
        // between payment code and payment information.
        val detailsType = customer.resolvePaymentDetailsType()
        val iconRes = resolvePendingPaymentActionIcon(action, detailsType)
        // Only bottom-row actions have labels here. Any other action makes error throw
        // IllegalStateException, so the visible-action filters must never return a menu action or
        // CHANGE_PAYMENT_METHOD.
        val labelRes = when (action) {
            PendingPaymentCustomerAction.RECORD_LEDGER -> R.string.delivery_payment_record_ledger
            PendingPaymentCustomerAction.VIEW_ACCOUNT -> R.string.delivery_action_view_account
            PendingPaymentCustomerAction.CONFIRM_PAYMENT -> R.string.customer_delivery_payment_confirm_action
            PendingPaymentCustomerAction.VIEW_PAYMENT -> when (detailsType) {
                PendingPaymentDetailsType.PAYMENT_CODE -> R.string.delivery_action_payment_code
                PendingPaymentDetailsType.PAYMENT_INFORMATION -> R.string.delivery_action_view_payment
            }
            PendingPaymentCustomerAction.CHANGE_PAYMENT_METHOD -> error("修改收款方式不得显示在底部操作栏")
            else -> error("菜单操作不得显示在卡片底部操作栏")
        }
        // The click passes the action and customer captured when the view was built. A rebind
        // replaces these views and lambdas with new ones for the new customer.
        return IconTextAction(
            iconRes = iconRes,
            tintColorRes = R.color.delivery_control_navy,
            label = context.getString(labelRes),
            onClick = { onAction(action, customer) }
        )
    }

    /**
     * 客户卡的无障碍描述，包含客户名、收款方式、应收和箱数。
     */
    private fun createCustomerDescription(customer: PendingPaymentCustomer): String =
        context.getString(
            R.string.delivery_payment_customer_description,
            customer.customerName,
            customer.paymentMethod,
            customer.amount.toMoneyText(),
            customer.boxCount
        )

    /**
     * Sizes are in dp, converted to pixels through dp() where used, except the label size, which
     * is passed as an sp text size. The STORE_ values apply only through bindStoreCollection.
     */
    private companion object {
        const val CARD_CORNER_RADIUS_DP = 4
        const val CARD_ELEVATION_DP = 1
        // The delivery header's more-options height. The store header replaces it with
        // STORE_HEADER_ACTION_HEIGHT_DP through its own layout params.
        const val HEADER_ACTION_HEIGHT_DP = 36
        // Used both as the exact measuring width and as the popup window width, and it also sets
        // the x offset that right-aligns the popup to the anchor.
        const val OPTIONS_WIDTH_DP = 150
        const val OPTIONS_ROW_HEIGHT_DP = 44
        const val OPTIONS_CORNER_RADIUS_DP = 8
        // The pointer's width feeds the centring margin under the anchor. Both pointer dimensions
        // are part of the measured popup height.
        const val OPTIONS_POINTER_WIDTH_DP = 18
        const val OPTIONS_POINTER_HEIGHT_DP = 9
        // Passed to the placement helper as the vertical offset, which sets the gap between the
        // anchor and the popup.
        const val OPTIONS_TOP_GAP_DP = 4
        const val OPTIONS_ELEVATION_DP = 8
        const val ACTION_HEIGHT_DP = 42
        const val ACTION_ICON_SIZE_DP = 20
        const val ACTION_GAP_DP = 4
        const val ACTION_CORNER_RADIUS_DP = 3
        const val STORE_CARD_CORNER_RADIUS_DP = 8
        const val STORE_SOURCE_CORNER_RADIUS_DP = 8
        const val STORE_ACTION_LABEL_SIZE_SP = 11f
        const val STORE_HEADER_ACTION_HEIGHT_DP = 32
        const val STORE_ACTION_HEIGHT_DP = 42
        const val STORE_ACTION_ICON_SIZE_DP = 16
        const val STORE_ACTION_CORNER_RADIUS_DP = 7
        const val STORE_CUSTOMER_NAME_MAX_WIDTH_DP = 190
    }
}

/**
 * The match is exact and case-sensitive, so a type such as "cash" still shows VIEW_PAYMENT.
 */
private const val CASH_PAYMENT_METHOD_TYPE = "CASH"

// 这些支付方式的“查看”入口走支付码流程。
private val PAYMENT_CODE_METHOD_TYPES = setOf("WECHAT", "ALIPAY", "CUSTOM_QR")

/** 配送卡统计的可点击值承载强调色；展示值使用弱色明示不可下钻。 */
@ColorRes
internal fun resolveDeliveryCardStatisticValueColor(clickable: Boolean): Int {
    return if (clickable) R.color.accent else R.color.delivery_non_action_statistic_value
}

/** 应收收款卡的支付方式值始终使用强调色。 */
@ColorRes
internal fun resolvePendingPaymentMethodValueColor(@Suppress("UNUSED_PARAMETER") paymentMethodType: String): Int {
    return R.color.accent
}

/** 根据真实支付方式把“查看”入口归一为取码或查看支付信息；未配置和现金只需要后者。 */
internal fun PendingPaymentCustomer.resolvePaymentDetailsType(): PendingPaymentDetailsType {
    // Any type outside the set, including blank or unknown strings and "CASH", falls to
    // PAYMENT_INFORMATION.
    return if (paymentMethodType in PAYMENT_CODE_METHOD_TYPES) PendingPaymentDetailsType.PAYMENT_CODE
    else PendingPaymentDetailsType.PAYMENT_INFORMATION
}

/** 固定卡片操作的视觉顺序；现金支付不显示查看支付入口。 */
internal fun PendingPaymentCustomer.visibleCardActions(): List<PendingPaymentCustomerAction> {
    return buildList {
        add(PendingPaymentCustomerAction.RECORD_LEDGER)
        add(PendingPaymentCustomerAction.VIEW_ACCOUNT)
        // For example, "WECHAT" yields ledger, account, payment and confirm, while "CASH" yields
        // only ledger, account and confirm.
        if (paymentMethodType != CASH_PAYMENT_METHOD_TYPE) add(PendingPaymentCustomerAction.VIEW_PAYMENT)
        add(PendingPaymentCustomerAction.CONFIRM_PAYMENT)
    }
}

/** 门店客户页不允许查看支付详情时，移除对应的卡片按钮。 */
internal fun PendingPaymentCustomer.visibleStoreCollectionActions(
    allowPaymentDetails: Boolean,
): List<PendingPaymentCustomerAction> = visibleCardActions()
    .filterNot { !allowPaymentDetails && it == PendingPaymentCustomerAction.VIEW_PAYMENT }

/** 把卡片操作映射为图标；其余操作不得出现在卡片底部操作栏。 */
@DrawableRes
internal fun resolvePendingPaymentActionIcon(
    action: PendingPaymentCustomerAction,
    detailsType: PendingPaymentDetailsType,
): Int = when (action) {
    PendingPaymentCustomerAction.RECORD_LEDGER -> R.drawable.ic_ledger_add
    PendingPaymentCustomerAction.VIEW_ACCOUNT -> R.drawable.ic_customer_record
    PendingPaymentCustomerAction.VIEW_PAYMENT -> when (detailsType) {
        PendingPaymentDetailsType.PAYMENT_CODE -> R.drawable.ic_payment_qr_code
        PendingPaymentDetailsType.PAYMENT_INFORMATION -> R.drawable.ic_customer_view
    }
    // Any action without its own branch throws IllegalStateException through error().
    PendingPaymentCustomerAction.CONFIRM_PAYMENT -> R.drawable.ic_closing_completed
    else ->
        error("菜单操作不得显示在卡片底部操作栏")
}
