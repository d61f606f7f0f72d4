/*
 * Builds a compact action button for inline customer cards from customerAction, with 13sp text and
 * a minimum width in dp. A primary button has an accent fill with card-colored text. Otherwise it
 * has a card-colored fill with navy text.
 *
 * Builds one customer row in a browse list as a LinearLayout that is fully rebuilt on each bind
 * call from a CustomerSummary, a business type and the caller's callbacks. The collapsed layout
 * has a heading, a metadata line and a single row pairing a balance or hint with the action
 * buttons. The expanded layout stacks the statistic (optionally beside a quick-collection button),
 * a details panel and the buttons. The selection checkbox and the expanded flag are kept as
 * fields, so the checkbox can be toggled without rebinding and onDraw can paint the accent bar.
 * Every user action is reported only through the callbacks; the card holds no customer state of
 * its own.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RotateDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.otherEmployeeTaskLabel

import java.math.BigDecimal

internal fun Context.customerCardAction(
    label: String,
    primary: Boolean,
    widthDp: Int,
    click: () -> Unit
): TextView = customerAction(this, label, click).apply {
    textSize = 13f
    includeFontPadding = false
    minWidth = dp(this, widthDp)
    setPadding(dp(this, 10), 0, dp(this, 10), 0)
    // The inset draws the surface 6dp shorter at the top and bottom while the view keeps its full
    // height.
    background = InsetDrawable(
        BusinessVisualStyle.createClickableSurface(
            this@customerCardAction,
            if (primary) R.color.accent else R.color.card_background,
            5,
            R.color.accent
        ),
        0,
        dp(this, 6),
        0,
        dp(this, 6)
    )
    setTextColor(
        getColor(
            if (primary) {
                R.color.card_background
            } else {
                R.color.delivery_control_navy
            }
        )
    )
}

class CustomerInlineCard(context: Context) : LinearLayout(context) {
    /**
     * Shared by onDraw for both the bottom border and the expanded accent bar; its color is reset
     * before each rectangle.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The checkbox from the most recent bind, so updateSelection can change it in place; it is
     * null until bind has run once.
     */
    private var selection: CheckBox? = null
    /**
     * Copied from bind so onDraw knows whether to paint the accent bar.
     */
    private var expanded = false

    init {
        orientation = VERTICAL
        // LinearLayout skips onDraw by default, and the border and accent bar would never appear
        // without this.
        setWillNotDraw(false)
    }

    fun bind(
        customer: CustomerSummary,
        type: CustomerBusinessType,
        category: String,
        selected: Boolean,
        expanded: Boolean,
        query: String,
        onSelect: (CustomerSummary) -> Unit,
        onLocation: (CustomerSummary) -> Unit,
        onAction: (CustomerCardAction) -> Unit,
        onOrder: (CustomerSummary) -> Unit,
        onExpand: (CustomerSummary) -> Unit,
    ) {
        // All children are discarded and recreated, so a recycled card never keeps views or
        // listeners from an earlier customer.
        this.expanded = expanded; removeAllViews()
        contentDescription = customer.customerName
        setPadding(dp(12), dp(6), dp(12), dp(6)); setBackgroundColor(context.getColor(R.color.card_background))
        // Pending means a task exists for the type being shown: the delivery task for DELIVERY and
        // the purchase task otherwise. It drives the badge, the location label and the
        // cancel/start button.
        val pending = (if (type == CustomerBusinessType.DELIVERY) customer.pendingDeliveryTask != null
        else customer.pendingPurchaseTask != null)
        addView(heading(customer, type, selected, pending, query, onSelect, onLocation, onExpand))
        addView(metadata(customer, type, category) { onOrder(customer) })
        // For a delivery customer with an outstanding collection, the hint replaces the balance.
        // The variable is a var because the expanded branch may wrap it with the quick-collection
        // button.
        var statistic = if (type == CustomerBusinessType.DELIVERY && customer.hasPendingCollection) text(
            context.getString(R.string.customer_has_pending_collection),
            13f,
            color = R.color.customer_pending_collection_hint,
        ).apply { minimumHeight = dp(32); gravity = Gravity.CENTER_VERTICAL } else balance(customer.totalDebt)
        val actions = buttons(type, pending, onAction)
        if (expanded) {
            // Requires a positive debt. Then either the owner may collect for any type, or an
            // employee may collect when canEmployeeCollect is set and the type is DELIVERY (&&
            // binds tighter than ||). A zero or negative debt never shows the button.
            val canQuickCollect = customer.totalDebt.signum() > 0 &&
                (employeeAccessContext(context)?.isOwner==true || customer.canEmployeeCollect &&
                    type == CustomerBusinessType.DELIVERY)
            if (canQuickCollect) statistic = CustomerCardAdaptiveRow(context, statistic, quickCollectionAction(customer, onAction), true, 10)
            addView(statistic, LayoutParams(-1, -2).apply { topMargin = dp(4) })
            addView(details(customer, type, onAction), LayoutParams(-1, -2).apply { topMargin = dp(8) })
            addView(actions, LayoutParams(-2, -2).apply { gravity = Gravity.END; topMargin = dp(4) })
        } else addView(
            CustomerCardAdaptiveRow(context, statistic, actions, true, 10),
            LayoutParams(-1, -2).apply { topMargin = dp(2) },
        )
        // Forces a redraw so the accent bar follows the new expanded value even when the size does
        // not change.
        invalidate()
    }
    private fun heading(customer: CustomerSummary, type: CustomerBusinessType, selected: Boolean, pending: Boolean, query: String, onSelect: (CustomerSummary) -> Unit, onLocation: (CustomerSummary) -> Unit, onExpand: (CustomerSummary) -> Unit) = row().apply {
        val check = CheckBox(context).apply {
            isChecked = selected
            // Checked state uses the accent color. The empty state set is the fallback for every
            // other state and uses navy; the checked entry must come first to be matched.
            buttonTintList = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()), IntArray(2).also { it[0] = context.getColor(R.color.accent); it[1] = context.getColor(R.color.delivery_control_navy) })
            setPadding(0, 0, 0, 0); contentDescription = "选择${customer.customerName}"
            // The click only reports the customer. Its checked state is expected to be set back
            // through bind or updateSelection.
            setOnClickListener { onSelect(customer) }
        }; selection = check; addView(check, LayoutParams(dp(40), dp(44)))
        val name = text(customer.customerName, 17f, true).apply { text = highlightedName(customer.customerName, query); maxLines = 2; ellipsize = TextUtils.TruncateAt.END }
        val status = row().apply {
            val employeeContext = employeeAccessContext(context)
            val currentUserId = employeeContext?.userId
            val assignedUserId = if (type == CustomerBusinessType.DELIVERY) customer.pendingDeliveryTask?.assignedUserId else customer.pendingPurchaseTask?.assignedUserId
            val assignedEmployeeName = if (type == CustomerBusinessType.DELIVERY) customer.pendingDeliveryTask?.assignedEmployeeName else customer.pendingPurchaseTask?.assignedEmployeeName
            // Checked in order: the delivery task's groupShared flag (read even when the type is
            // PURCHASE), then a task assigned to someone other than the signed-in user, then the
            // type's default pending text. The second case needs a non-empty current user id, so
            // with no employee context it never applies.
            val label = when {
                customer.pendingDeliveryTask?.groupShared == true -> "共享待送"
                !currentUserId.isNullOrEmpty() && assignedUserId != null && assignedUserId != currentUserId ->
                    otherEmployeeTaskLabel(assignedEmployeeName.orEmpty())
                else -> context.getString(
                    if (type == CustomerBusinessType.DELIVERY) R.string.customer_browse_pending_delivery else R.string.customer_browse_pending_purchase,
                )
            }
            // The badge is added only when a task is pending; the label is computed either way.
            if (pending) text(label, 12f).let { badge ->
                badge.setTextColor(badge.context.getColor(R.color.delivery_start)); badge.setPadding(badge.dp(8), badge.dp(3), badge.dp(8), badge.dp(3))
                badge.background = BusinessVisualStyle.createSurface(badge.context, R.color.delivery_remark_warning_background, 14, R.color.delivery_start); addView(badge)
            }; if (customer.hasLocation) customerAction(context, if (pending) "" else context.getString(R.string.customer_card_location_saved)) { onLocation(customer) }.apply { textSize = 12f; includeFontPadding = false; setPadding(dp(2),0,dp(2),0); compoundDrawablePadding = dp(3); setCompoundDrawablesRelative(icon(R.drawable.ic_customer_location, R.color.accent, 19), null, null, null); contentDescription = "查看客户${customer.customerName}定位"; if (pending) minWidth = dp(40); addView(this) }
        }; addView(if (status.childCount == 0) name else CustomerCardAdaptiveRow(context, name, status, false, 8), LayoutParams(0, -2, 1f))
        // Only the part before the first space of the expand/collapse string is shown.
        val arrow = customerAction(context, context.getString(if (expanded) R.string.customer_browse_collapse else R.string.customer_browse_expand).substringBefore(' ')) { onExpand(customer) }.apply {
            textSize = 12f; includeFontPadding = false; setTextColor(context.getColor(R.color.delivery_control_navy)); setPadding(dp(6), 0, 0, 0); compoundDrawablePadding = dp(4)
            val drawable = icon(R.drawable.ic_customer_filter_dropdown, R.color.delivery_control_navy, 16)
            // When expanded, the dropdown icon is wrapped in a RotateDrawable fixed at 180
            // degrees, which turns it upside down. Level 10000 selects the end angle, and bounds
            // are set because compound drawables are drawn at their own bounds.
            setCompoundDrawablesRelative(null, null, if (expanded) RotateDrawable().apply { setDrawable(drawable); fromDegrees = 180f; toDegrees = 180f; setLevel(10000); setBounds(0, 0, dp(16), dp(16)) } else drawable, null)
        }; addView(arrow, LayoutParams(-2, dp(44)).apply { marginStart = dp(4) })
    }
    private fun metadata(customer: CustomerSummary, type: CustomerBusinessType, category: String, onOrder: (CustomerSummary) -> Unit) = text(
        (context.getString(if (type == CustomerBusinessType.PURCHASE) R.string.customer_purchase_order_label else R.string.customer_delivery_order_label) +
            " ${customer.deliveryOrder?.toString()?.padStart(2, '0') ?: "—"}"), 12f, color = R.color.delivery_control_navy,
    ).apply {
        // Only the literal id "ungrouped" counts as ungrouped; that customer gets a localized
        // category name and a warning color.
        val ungrouped = customer.categoryId == "ungrouped"
        val visibleCategory = if (ungrouped) context.getString(R.string.customer_category_ungrouped) else category
        // Names are joined with an ideographic comma; an empty or blank result falls back to the
        // unassigned text.
        val visibleEmployees = customer.responsibleEmployeeNames.joinToString("、").ifBlank {
            context.getString(R.string.customer_group_unassigned)
        }
        val collaborationLabel = context.getString(type.labelRes)
        // The category follows "<type label> · "
        val categoryStart = collaborationLabel.length + 3
        // Order numbers are padded to two digits, so 7 becomes "07". A null order shows a dash.
        text = "$collaborationLabel · $visibleCategory  |  $visibleEmployees  |  ${(context.getString(if (type == CustomerBusinessType.PURCHASE) R.string.customer_purchase_order_label else R.string.customer_delivery_order_label))} ${customer.deliveryOrder?.toString()?.padStart(2, '0') ?: "—"}"
        if (ungrouped) text = SpannableString(text).apply {
            setSpan(ForegroundColorSpan(context.getColor(R.color.message_warning)), categoryStart, categoryStart + visibleCategory.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // The 40dp start padding lines this text up under the name, past the 40dp checkbox in the
        // heading.
        minHeight = dp(24); gravity = Gravity.CENTER_VERTICAL; setPadding(dp(40), 0, 0, dp(2)); compoundDrawablePadding = dp(5)
        setCompoundDrawablesRelative(icon(type.typeIcon(), type.typeTint(), 17), null, null, null)
        contentDescription = "${customer.customerName}，$text，点击调整位置"
        // Clicking the metadata line reports the customer for reordering, as the content
        // description says.
        setOnClickListener { onOrder(customer) }
    }
    private fun balance(value: BigDecimal): View {
        // The zero suffix is appended only when the amount is exactly zero by signum, so 0.00
        // counts as zero too.
        val label = context.getString(value.balanceLabel(CustomerBalanceKind.AMOUNT)) + if (value.signum() == 0) context.getString(R.string.customer_card_balance_zero) else ""
        return CustomerCardAdaptiveRow(context, text(label, 12f, color = R.color.delivery_control_navy), money("¥${amount(value)}", 22f), false, 8).apply { minimumHeight = dp(32) }
    }
    private fun buttons(type: CustomerBusinessType, pending: Boolean, onAction: (CustomerCardAction) -> Unit) = row().apply {
        // Profile button: unemphasized, 64dp minimum width.
        addView(context.customerCardAction(context.getString(R.string.customer_browse_profile), false, 64) { onAction(CustomerCardAction.VIEW) })
        val labelRes = if (pending) R.string.customer_browse_cancel_task else if (type == CustomerBusinessType.DELIVERY) R.string.customer_browse_start_delivery else R.string.customer_browse_start_purchase
        // Both the cancel label (when pending) and the start label send START_DELIVERY; only the
        // label and the emphasis flag (off when pending) differ.
        addView(context.customerCardAction(context.getString(labelRes), !pending, 88) { onAction(CustomerCardAction.START_DELIVERY) }, LayoutParams(-2, -2).apply { marginStart = dp(7) })
    }
    fun updateSelection(selected: Boolean) {
        // Updates only the checkbox, without rebuilding the card; it does nothing before the first
        // bind.
        selection?.isChecked = selected
    }
    private fun quickCollectionAction(customer: CustomerSummary, onAction: (CustomerCardAction) -> Unit): View = IconTextActionView(context,
        16, 13f, IconTextActionLayout.HORIZONTAL,
    ).apply {
        bind(IconTextAction(R.drawable.ic_customer_quick_collection, R.color.accent, context.getString(R.string.customer_quick_collection)) { onAction(CustomerCardAction.QUICK_COLLECTION) }); applyCompactLabelStyle(R.color.accent)
        minimumWidth = dp(106); minimumHeight = dp(44)
        // The inset adds 6dp above and below the clickable surface, so the visible button is
        // shorter than its 44dp touch height.
        background = InsetDrawable(BusinessVisualStyle.createClickableSurface(context, R.color.card_background, 5, R.color.accent), 0, dp(6), 0, dp(6))
        setPadding(dp(10), 0, dp(10), 0)
        contentDescription = "${customer.customerName}结算收款"
        // The tag combines a fixed prefix with the customer id, so each card's quick-collection
        // view gets a distinct tag.
        tag = "customer-quick-collection-${customer.customerId}"
    }
    private fun CustomerBusinessType.typeIcon() = customerBrowseTypeIcon(this)

    /**
     * Delivery is tinted navy; every other type uses the statistic value color.
     */
    private fun CustomerBusinessType.typeTint() = if (this == CustomerBusinessType.DELIVERY) R.color.delivery_control_navy else R.color.customer_card_non_action_statistic_value
    private fun details(customer: CustomerSummary, type: CustomerBusinessType, onAction: (CustomerCardAction) -> Unit) = LinearLayout(context).apply {
        orientation = VERTICAL; setPadding(dp(12), dp(8), dp(12), 0); background = BusinessVisualStyle.createSurface(context, R.color.message_info_background, 5)
        // The empty-box count is shown as an absolute value, so the sign is carried only by the
        // label. For example, -3 gives the store-owes label and "3个". The deposit uses the same
        // sign-to-label rule.
        addView(CustomerCardAdaptiveRow(context, metric(context.getString(BigDecimal.valueOf(customer.emptyBoxes).balanceLabel(CustomerBalanceKind.EMPTY_BOX)), "${BigDecimal.valueOf(customer.emptyBoxes).abs()}个"), metric(context.getString(customer.depositBalance.balanceLabel(CustomerBalanceKind.DEPOSIT)), "¥${amount(customer.depositBalance)}"), false, 24, true, context.getColor(R.color.notification_detail_divider)).apply { minimumHeight = dp(36) }, LayoutParams(-1, -2).apply { bottomMargin = dp(5) })
        addView(divider(), LayoutParams(-1, dp(1)))
        // Drops the first five characters, so a yyyy-MM-dd value is shown as MM-dd.
        val last = customer.lastOrderDate?.substring(5) ?: context.getString(R.string.customer_card_no_order)
        val lastQuantity = customer.orderQuantity?.let {
            context.getString(R.string.customer_card_last_order_boxes, it)
        } ?: context.getString(R.string.customer_card_last_order_boxes_unknown)
        addView(detailRow(
            context.getString(
                if (type == CustomerBusinessType.DELIVERY) R.string.customer_browse_last_delivery
                else R.string.customer_browse_last_purchase,
                last,
                lastQuantity,
            ),
            type.typeIcon(), R.string.customer_browse_history, R.drawable.ic_customer_record,
        ) { onAction(CustomerCardAction.RECORD) })
        addView(divider(), LayoutParams(-1, dp(1)))
        // A delivery estimate needs both the interval days and the boxes per delivery; if either
        // is null, the estimate is null and the no-estimate text is shown.
        val estimate = if (type == CustomerBusinessType.DELIVERY) customer.deliveryIntervalDays?.let { d -> customer.boxesPerDelivery?.let { b -> "${d}天 / ${b}箱" } } else compactCustomerPurchaseEstimate(customer.dailyExpectedProduction)
        addView(detailRow(context.getString(if (type == CustomerBusinessType.DELIVERY) R.string.customer_browse_delivery_estimate else R.string.customer_browse_purchase_estimate, estimate ?: context.getString(R.string.customer_browse_no_estimate)), R.drawable.ic_customer_estimate, R.string.customer_browse_estimate, R.drawable.ic_customer_edit) { onAction(CustomerCardAction.ESTIMATE) })
    }
    private fun LinearLayout.detailRow(value: String, leadingIcon: Int, label: Int, actionIcon: Int, click: () -> Unit) = row().apply {
        minimumHeight = dp(42)
        // Only the estimate icon is tinted accent; any other leading icon is navy.
        val textView = text(value, 12f, color = R.color.delivery_control_navy).apply { compoundDrawablePadding = dp(6); setCompoundDrawablesRelative(icon(leadingIcon, if (leadingIcon == R.drawable.ic_customer_estimate) R.color.accent else R.color.delivery_control_navy, 18), null, null, null) }
        addView(textView, LayoutParams(0, -2, 1f))
        addView(customerAction(context, context.getString(label), click).apply { textSize = 12f; includeFontPadding = false; setPadding(dp(5), 0, 0, 0); compoundDrawablePadding = dp(5); setCompoundDrawablesRelative(icon(actionIcon, R.color.accent, 19), null, null, null) }, LayoutParams(-2, -2).apply { marginStart = dp(6) })
    }
    /**
     * A blank query returns the plain name; otherwise every case-insensitive match gets a
     * background span.
     */
    private fun highlightedName(name: String, query: String) = if (query.isBlank()) name else SpannableString(name).also { value ->
        var start = name.indexOf(query, ignoreCase = true)
        while (start >= 0) {
            value.setSpan(BackgroundColorSpan(context.getColor(R.color.notification_banner_background)), start, start + query.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The search resumes after the match, so matches never overlap. Name "Abab" with query
            // "ab" highlights 0..2 and 2..4; "aaa" with query "aa" highlights only 0..2.
            start = name.indexOf(query, start + query.length, ignoreCase = true)
        }
    }
    private fun metric(label: String, value: String) = text("$label  $value", 12f, color = R.color.delivery_control_navy).also { view ->
        val text = SpannableString(view.text)
        // Two is the length of the double space between label and value. With label "押金" and value
        // "¥50", the value spans from index 4 to the end.
        val valueStart = label.length + 2
        text.setSpan(RelativeSizeSpan(1.5f), valueStart, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(StyleSpan(Typeface.BOLD), valueStart, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(ForegroundColorSpan(view.context.getColor(R.color.customer_card_non_action_statistic_value)), valueStart, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The currency sign is shrunk relative to the enlarged digits that follow it.
        if (value.startsWith("¥")) text.setSpan(RelativeSizeSpan(0.72f), valueStart, valueStart + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        view.text = text
    }
    private fun money(value: String, size: Float) = text(value, size, true, R.color.customer_card_non_action_statistic_value).also { view ->
        if (value.startsWith("¥")) view.text = SpannableString(value).apply {
            setSpan(RelativeSizeSpan(.72f), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
    /**
     * Maps the sign of a value to a label per balance kind. For amounts and empty boxes, positive
     * means the customer owes and negative means the store owes. For deposits, positive means the
     * store holds and negative means the customer holds.
     */
    private fun BigDecimal.balanceLabel(kind: CustomerBalanceKind): Int = when (kind) {
        CustomerBalanceKind.AMOUNT -> when (signum()) {
            -1 -> R.string.customer_card_amount_store_owes
            1 -> R.string.customer_card_amount_customer_owes
            else -> R.string.customer_card_amount_settled
        }
        CustomerBalanceKind.EMPTY_BOX -> when (signum()) {
            -1 -> R.string.customer_card_empty_store_owes
            1 -> R.string.customer_card_empty_customer_owes
            else -> R.string.customer_card_empty_settled
        }
        CustomerBalanceKind.DEPOSIT -> when (signum()) {
            -1 -> R.string.customer_card_deposit_customer_holds
            1 -> R.string.customer_card_deposit_store_holds
            else -> R.string.customer_card_deposit_none
        }
    }
    private fun divider() = View(context).apply { setBackgroundColor(context.getColor(R.color.notification_detail_divider)) }
    private fun row() = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    /**
     * requireNotNull throws if the drawable resource cannot be loaded. mutate keeps the tint and
     * bounds from affecting other users of the same drawable.
     */
    private fun icon(resId: Int, color: Int, sizeDp: Int) = requireNotNull(context.getDrawable(resId)).mutate().apply { setTint(context.getColor(color)); setBounds(0, 0, dp(sizeDp), dp(sizeDp)) }
    private fun text(value: String, size: Float, bold: Boolean = false, color: Int = R.color.primary_text) = customerText(context, value, size, bold).apply { includeFontPadding = false; setTextColor(context.getColor(color)) }
    private fun amount(value: BigDecimal): String {
        // The sign is dropped and trailing zeros are removed; toPlainString avoids exponent
        // notation, so 100 stays "100" instead of "1E+2".
        val absolute = value.abs().stripTrailingZeros().toPlainString(); val parts = absolute.split('.', limit = 2)
        // The integer part is reversed, split into groups of three, joined with commas and
        // reversed back. For example, -1234567.50 becomes "1234567.5" and then "1,234,567.5".
        return "${parts[0].reversed().chunked(3).joinToString(",").reversed()}${if (parts.size == 2) ".${parts[1]}" else ""}"
    }
    override fun onDraw(canvas: Canvas) { super.onDraw(canvas); paint.color = context.getColor(R.color.delivery_card_border)
        // A 1dp border is always drawn along the bottom edge.
        canvas.drawRect(0f, height.toFloat() - dp(1), width.toFloat(), height.toFloat(), paint)
        // Expanded cards also get a 3dp accent bar down the start edge.
        if (expanded) { paint.color = context.getColor(R.color.accent); canvas.drawRect(0f, 0f, dp(3).toFloat(), height.toFloat(), paint) }
    }
}
