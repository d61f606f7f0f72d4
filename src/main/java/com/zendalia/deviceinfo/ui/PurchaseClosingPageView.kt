/*
 * Builds a scrollable closing-review page for one purchase task from a PurchaseClosingReview,
 * reading totals, lists, snapshot time and timezone from its payload and employee, timing and
 * handover figures from its task. The constructor stacks sections into one vertical column in a
 * fixed order: notice, navy overview header, handover, temporary balances, payments, then
 * customers, footer and snapshot metadata. When reviewSummaryOnly is set, the notice and
 * everything after payments are left out, the end time comes from stoppedAt, and
 * detachReviewSummary can hand the column to another parent. Money arrives as decimal strings that
 * are parsed as BigDecimal and shown with two decimals. Timestamps arrive as ISO-8601 instants and
 * are shown in the business zone.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.isVisible
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.PurchaseClosingReview
import com.zendalia.deviceinfo.data.network.PurchaseClosingCustomerPayload
import java.math.BigDecimal
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class PurchaseClosingPageView(
    context: Context,
    private val review: PurchaseClosingReview,
    private val reviewSummaryOnly: Boolean = false,
    private val stoppedAt: Instant? = null
) : ScrollView(context) {
    /**
     * Every section reads totals and lists from this payload, while employee, timing and carried
     * goods come from review.task.
     */
    private val data = review.payload
    /**
     * Shared by format and snapshotMeta so all times show in the business timezone; ZoneId.of
     * throws for an unknown id, so construction fails if businessTimezone is invalid.
     */
    private val zone = ZoneId.of(data.businessTimezone)
    /**
     * Shared factory for section cards, icon metric pairs and icons, used by handover, temporary,
     * payments, customers and evidence.
     */
    private val components = ClosingPageComponents(context)

    init {
        // Stretches the single column to at least the viewport height when the content is shorter
        // than the screen.
        isFillViewport = true
        clipToPadding = false
        // This column is the ScrollView's only child, and detachReviewSummary relies on it being
        // child 0.
        val page = column().apply { setPadding(dp(8), dp(10), dp(8), dp(20)) }
        // Always built, but only added in full mode; its visibility then decides the overview's
        // top margin.
        val notice = purchaseClosingNotice(context, review)
        if (!reviewSummaryOnly) page.addView(notice, width())
        // The overview gets a 12dp top margin only when a visible notice sits above it; in summary
        // mode, or when the notice is hidden, the header starts at the top with margin 0.
        page.addView(
            overview(),
            width(if (!reviewSummaryOnly && notice.isVisible) 12 else 0)
        )
        page.addView(handover(), width(10))
        page.addView(temporary(), width(10))
        page.addView(payments(), width(10))
        // Customer list, footer and snapshot metadata appear only in full mode, so a summary ends
        // with the payments section.
        if (!reviewSummaryOnly) {
            page.addView(customers(), width(10))
            page.addView(
                label(context.getString(R.string.purchase_closing_footer), 13f),
                width(12)
            )
            page.addView(snapshotMeta(), width(12))
        }
        // Full width and content height let the column grow downward and scroll.
        addView(
            page,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
        )
    }

    /**
     * Only valid in summary mode, otherwise check throws IllegalStateException. The column is
     * removed from this ScrollView before it is returned because a view can have only one parent,
     * so the caller can attach it elsewhere; this view is empty afterwards.
     */
    internal fun detachReviewSummary(): View {
        check(reviewSummaryOnly)
        return getChildAt(0).also { removeView(it) }
    }

    /**
     * Navy header card with a one-line headline plus employee name, and a dimmed timing line
     * beneath it.
     */
    private fun overview(): LinearLayout = column().apply {
        background = BusinessVisualStyle.createSurface(
            context,
            R.color.delivery_control_navy,
            14
        )
        setPadding(dp(16), dp(14), dp(16), dp(15))
        val headline = context.getString(R.string.purchase_closing_heading)
        // A blank assigned name falls back to the unknown-employee string, so the bold span below
        // never covers an empty range.
        val employee = context.getString(
            R.string.delivery_closing_employee,
            review.task.assignedEmployeeName.ifBlank {
                context.getString(R.string.delivery_closing_unknown_employee)
            }
        )
        addView(
            label("", 14f, false, android.R.color.white).apply {
                // Spans are placed by length: the headline covers 0 until headline.length and gets
                // 1.5x size and bold. The employee range is measured back from the end, so it
                // stays correct whatever the separator is. Example: a 4-char headline, three
                // spaces and a 6-char name give 13 chars, with the headline at 0..4 and the name
                // at 7..13.
                text = SpannableStringBuilder(headline)
                    .append("   ")
                    .append(employee)
                    .apply {
                        setSpan(
                            RelativeSizeSpan(1.5f),
                            0,
                            headline.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        setSpan(
                            StyleSpan(Typeface.BOLD),
                            0,
                            headline.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        setSpan(
                            StyleSpan(Typeface.BOLD),
                            length - employee.length,
                            length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                // A long employee name is cut with an ellipsis instead of wrapping the header to
                // two lines.
                isSingleLine = true
                ellipsize = TextUtils.TruncateAt.END
            },
            width()
        )
        // In summary mode the end is stoppedAt, whose toString is an ISO-8601 instant that format
        // can parse; it falls back to "--" when null. Full mode uses the snapshot time.
        val endTime = if (reviewSummaryOnly) {
            stoppedAt?.toString()?.let(::format) ?: "--"
        } else format(data.snapshotAt)
        // Summary and full mode use different timing strings, but both take start time, end time
        // and elapsed duration in that order.
        addView(
            label(
                context.getString(
                    if (reviewSummaryOnly) {
                        R.string.task_review_timing
                    } else R.string.purchase_closing_timing,
                    review.task.startedAt?.let(::format) ?: "--",
                    endTime,
                    elapsed()
                ),
                12f,
                false,
                android.R.color.white
            ).apply {
                // Kept to one line; auto-size shrinks the text from 12sp down to 8sp in 1sp steps
                // before anything is cut off.
                maxLines = 1
                alpha = 0.8f
                setAutoSizeTextTypeUniformWithConfiguration(8, 12, 1, 2)
            },
            width(12)
        )
    }

    /**
     * Handover card: two icon metric pairs (goods and empty boxes, then cash and completed
     * customers), a divider, and an inset preparation row with the initial empty boxes and initial
     * cash.
     */
    private fun handover(): LinearLayout = components.iconSection(
        R.string.purchase_closing_overview,
        R.drawable.ic_purchase
    ).apply {
        addView(
            components.iconMetricPair(
                R.string.purchase_closing_goods,
                context.getString(R.string.delivery_closing_boxes, review.task.carriedGoodsBoxes),
                R.drawable.ic_purchase,
                R.string.purchase_closing_empty,
                context.getString(
                    R.string.delivery_closing_empty_boxes,
                    review.task.carriedEmptyBoxes
                ),
                R.drawable.ic_empty_package_box
            ),
            width(13)
        )
        // Carried cash goes through money, so it needs at most two decimal places, like every
        // amount on this page.
        addView(
            components.iconMetricPair(
                R.string.purchase_closing_cash,
                money(review.task.carriedCashAmount),
                R.drawable.ic_todo_money_bag,
                R.string.purchase_closing_customers_count,
                context.getString(
                    R.string.delivery_closing_customer_count,
                    data.completedCustomers
                ),
                R.drawable.ic_statistics_delivered_customers
            ),
            width(11)
        )
        addView(divider(), width(11))
        // Inset box with the page background color and 8 radius, which sets the preparation
        // figures apart from the card.
        val preparation = column().apply {
            setPadding(dp(8), dp(9), dp(8), dp(9))
            background = BusinessVisualStyle.createSurface(
                context,
                R.color.delivery_page_background,
                8
            )
        }
        preparation.addView(
            evidence(
                R.string.purchase_closing_preparation,
                R.drawable.ic_empty_package_box,
                context.getString(
                    R.string.purchase_closing_initial_values,
                    data.initialEmptyBoxes,
                    money(data.initialCashAmount)
                )
            )
        )
        addView(preparation, width(8))
    }

    /**
     * Row made of an 18dp icon, a fixed 55dp title that auto-sizes from 13sp down to 9sp, and a
     * detail label with weight 1 that takes the remaining width.
     */
    private fun evidence(title: Int, icon: Int, detail: String): LinearLayout = horizontal().apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(
            components.icon(
                icon, context.getString(title), 18, 1,
                R.color.delivery_control_navy, android.R.color.transparent
            ),
            LinearLayout.LayoutParams(dp(18), dp(18))
        )
        addView(
            label(context.getString(title), 13f, true, R.color.primary_text).apply {
                maxLines = 1
                setAutoSizeTextTypeUniformWithConfiguration(9, 13, 1, 2)
            },
            LinearLayout.LayoutParams(dp(55), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                marginStart = dp(6)
                marginEnd = dp(8)
            }
        )
        addView(label(detail, 11f), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }

    /**
     * Temporary-balance card: the header shows either a no-entries text or the signed net total.
     * With entries, a hidden details list is added and tapping the card or its expand label
     * toggles it. Without entries, the card is returned early, static and not clickable.
     */
    private fun temporary(): LinearLayout {
        val section = components.section(
            R.string.purchase_closing_temporary,
            R.drawable.ic_action_temporary_balance,
            R.color.action_replenishment_adjustment,
            R.color.delivery_remark_warning_background
        )
        // The section's first child is its header row.
        val header = section.getChildAt(0) as LinearLayout
        // Emptiness depends only on the entry list, not on the income and expense totals.
        val empty = data.temporaryBalances.isEmpty()
        // Net equals income minus expense; for example, income "120.00" and expense "45.50" give
        // 74.50, which signedMoney shows as "+74.50".
        val net = BigDecimal(data.temporaryIncome).subtract(BigDecimal(data.temporaryExpense))
        val summary = context.getString(
            R.string.delivery_closing_temporary_summary,
            signedMoney(net)
        )
        header.addView(
            label(
                when {
                    empty -> context.getString(R.string.purchase_closing_no_temporary)
                    else -> summary
                },
                12f,
                true,
                R.color.primary_text
            )
        )
        // Returns before the expand label, the details and the click handling are added, so an
        // empty section has only its description.
        if (empty) {
            section.contentDescription = context.getString(
                R.string.delivery_closing_temporary_empty_description
            )
            return section
        }
        // Added to the header row after the summary label, so it sits at the row's end.
        val expand = label(
            context.getString(R.string.delivery_closing_expand),
            11f,
            true,
            R.color.accent
        )
        header.addView(expand, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { marginStart = section.dp(8) })
        // Starts hidden (GONE), so the first renderDetails call shows the expand text and
        // description.
        val details = column().apply {
            contentDescription = context.getString(R.string.delivery_closing_temporary_details)
            isVisible = false
        }
        details.addView(divider(), width(10))
        details.addView(
            temporaryColumns(
                context.getString(R.string.delivery_closing_temporary_purpose),
                context.getString(R.string.delivery_closing_temporary_amount),
                context.getString(R.string.delivery_closing_temporary_type),
                header = true
            ),
            width(9)
        )
        // Each entry gets a divider and a row. Type "INCOME" shows the income label in the accent
        // color; any other type is shown as an expense in the stop color.
        data.temporaryBalances.forEach { item ->
            val income = item.type == "INCOME"
            details.addView(divider(), width(7))
            details.addView(
                temporaryColumns(
                    item.purpose,
                    money(item.amount),
                    context.getString(
                        if (income) {
                            R.string.delivery_closing_temporary_income_type
                        } else R.string.delivery_closing_temporary_expense_type
                    ),
                    typeColor = if (income) R.color.accent else R.color.action_stop
                ),
                width(7)
            )
            // The remark notice is added only when a remark has non-blank text.
            if (item.remark.isNotBlank()) {
                details.addView(
                    notice(
                        context.getString(R.string.purchase_closing_remark, item.remark),
                        R.color.secondary_text
                    ),
                    width(6)
                )
            }
        }
        section.addView(details, width())
        // Only expandable sections get the clickable surface and focus, replacing the background
        // the section factory gave them.
        section.background = BusinessVisualStyle.createClickableSurface(
            context,
            R.color.card_background,
            13,
            R.color.delivery_card_border
        )
        section.isFocusable = true
        // Keeps the expand label and the content description in step with details visibility. It
        // runs once at setup and after each toggle, and the description carries the net amount in
        // both states.
        fun renderDetails() {
            val expanded = details.isVisible
            expand.setText(
                if (expanded) R.string.delivery_closing_collapse else R.string.delivery_closing_expand
            )
            section.contentDescription = context.getString(
                if (expanded) {
                    R.string.delivery_closing_temporary_collapse_description
                } else R.string.delivery_closing_temporary_expand_description,
                signedMoney(net)
            )
        }
        section.setOnClickListener {
            // Flips between GONE and VISIBLE; the initial isVisible = false sets GONE, so the
            // first tap expands.
            details.visibility = if (details.visibility == View.GONE) View.VISIBLE else View.GONE
            renderDetails()
        }
        // Sends label taps through the section's listener, so the toggle and renderDetails logic
        // live in one place.
        expand.setOnClickListener { section.performClick() }
        renderDetails()
        return section
    }

    /**
     * Three weighted columns (1.25, 0.8, 0.8). Header rows use 11sp in the secondary color with
     * only the purpose bold. Data rows use 13sp with amount and type bold. Amount and type are
     * right-aligned in both.
     */
    private fun temporaryColumns(
        purpose: String,
        amount: String,
        type: String,
        header: Boolean = false,
        typeColor: Int = R.color.secondary_text
    ): LinearLayout = horizontal().apply {
        gravity = Gravity.CENTER_VERTICAL
        val size = if (header) 11f else 13f
        addView(
            label(purpose, size, header, if (header) R.color.secondary_text else R.color.primary_text),
            cell(1.25f)
        )
        addView(
            label(
                amount,
                size,
                !header,
                if (header) R.color.secondary_text else R.color.primary_text
            ).apply { gravity = Gravity.END },
            cell(0.8f, 8)
        )
        addView(
            label(type, size, !header, typeColor).apply {
                gravity = Gravity.END
            },
            cell(0.8f, 8)
        )
    }

    /**
     * Payments card: a header row, one row per payment method in a fixed method order, a total
     * row, and a warning when a pending amount remains.
     */
    private fun payments(): LinearLayout = components.section(
        R.string.purchase_closing_payments,
        R.drawable.ic_action_store_balance,
        R.color.store_balance_income_accent,
        R.color.store_balance_income_background
    ).apply {
        contentDescription = context.getString(R.string.purchase_closing_payments_description)
        addView(
            paymentColumns(
                context.getString(R.string.purchase_closing_payment_header),
                context.getString(R.string.purchase_closing_status_paid),
                context.getString(R.string.purchase_closing_status_pending),
                context.getString(R.string.purchase_closing_status_ledger),
                header = true
            ),
            width(10)
        )
        // Unknown methods get index -1 from indexOf, so they sort ahead of CASH; sortedBy is
        // stable, so they keep the order in which they first appear.
        val methods = listOf("CASH", "WECHAT", "ALIPAY", "OTHER")
        val grouped = data.payments.groupBy { it.method }
            .entries
            .sortedBy { methods.indexOf(it.key) }
        addView(divider(), width(7))
        // With no payments the placeholder appears, but the total row below is still added from
        // the payload totals.
        if (grouped.isEmpty()) {
            addView(
                label(context.getString(R.string.purchase_closing_no_payments), 12f),
                width(10)
            )
        }
        grouped.forEach { (key, payments) ->
            val paid = money(payments.sumOf { BigDecimal(it.paidAmount) }.toPlainString())
            val pending = money(payments.sumOf { BigDecimal(it.pendingAmount) }.toPlainString())
            val ledger = payments.sumOf { BigDecimal(it.ledgerAmount) }.toPlainString()
            addView(
                paymentColumns(
                    method(key),
                    paid,
                    pending,
                    money(ledger)
                ),
                width(9)
            )
            addView(divider(), width(9))
        }
        // The total row shows the payload's own totals rather than a sum of the method rows above.
        addView(
            paymentColumns(
                context.getString(R.string.purchase_closing_total),
                money(data.paidAmount),
                money(data.pendingAmount),
                money(data.ledgerAmount)
            ),
            width(10)
        )
        // The pending note appears only when the pending total is above zero; zero or negative
        // totals show nothing.
        if (BigDecimal(data.pendingAmount).signum() > 0) {
            addView(
                label(
                    context.getString(R.string.purchase_closing_pending_note),
                    11f,
                    false,
                    R.color.action_stop
                ),
                width(9)
            )
        }
    }

    /**
     * Name column with weight 1.05 followed by paid, pending and ledger columns with weight 1 each
     * and a 5dp gap, right-aligned and colored by kind.
     */
    private fun paymentColumns(
        name: String,
        paid: String,
        pending: String,
        ledger: String,
        header: Boolean = false
    ): LinearLayout = horizontal().apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(
            label(
                name,
                if (header) 10f else 12f,
                true,
                if (header) R.color.secondary_text else R.color.primary_text
            ),
            cell(1.05f)
        )
        listOf(
            paid to R.color.accent,
            pending to R.color.action_stop,
            ledger to R.color.delivery_ledger_notice_text
        ).forEach { (value, color) ->
            addView(
                label(
                    value,
                    11f,
                    !header,
                    if (header || value == money("0")) {
                        R.color.secondary_text
                    } else color
                ).apply { gravity = Gravity.END },
                cell(1f, 5)
            )
        }
    }

    /**
     * Customer card: a count summary, then a header and one row per customer. A row may be
     * followed by a cancellation ledger notice and a difference-decision view.
     */
    private fun customers(): LinearLayout = components.section(
        R.string.purchase_closing_customer_list,
        R.drawable.ic_customer_record,
        R.color.delivery_customer_action_background,
        R.color.delivery_remark_info_background
    ).apply {
        contentDescription = context.getString(R.string.purchase_closing_customers_description)
        addView(
            label(
                context.getString(
                    R.string.purchase_closing_customer_summary,
                    data.customers.size,
                    data.receivedBoxes,
                    data.returnedEmptyBoxes
                ),
                11f
            ),
            width(6)
        )
        // With no customers, only the summary and the placeholder are shown and the lambda returns
        // early.
        if (data.customers.isEmpty()) {
            addView(
                label(context.getString(R.string.purchase_closing_no_customers), 13f),
                width(10)
            )
            return@apply
        }
        addView(
            customerColumns(
                label(context.getString(R.string.purchase_closing_customer), 10f, true),
                label(context.getString(R.string.purchase_closing_stock), 10f, true),
                label(context.getString(R.string.purchase_closing_payment), 10f, true).apply {
                    gravity = Gravity.END
                }
            ),
            width(10)
        )
        data.customers.forEach { item ->
            addView(divider(), width(9))
            addView(customerRow(item), width(9))
            // Cancelled customers get a notice with the amount ledger delta, formatted to two
            // decimals without the money wrapper, and the empty-box ledger delta.
            if (item.status == "CANCELLED") {
                addView(
                    notice(
                        context.getString(
                            R.string.purchase_closing_cancel_ledger,
                            amount(item.amountLedgerDelta),
                            item.emptyBoxLedgerDelta
                        ),
                        R.color.delivery_ledger_notice_text
                    ),
                    width(6)
                )
            }
            // The decision view can be null and is added only when a view is returned, so rows
            // without differences get nothing extra.
            createDeliveryDifferenceDecisionView(
                context,
                item.emptyBoxDifference,
                BigDecimal(item.amountDifference),
                item.emptyBoxHandling,
                item.emptyBoxRemark,
                item.amountHandling,
                item.amountRemark,
                true
            )?.let { addView(it, width(6)) }
        }
    }

    /**
     * Any status other than RECEIVED or CANCELLED shows as waiting. Only RECEIVED is drawn in the
     * accent color; cancelled and waiting both use the warning color.
     */
    private fun customerRow(customer: PurchaseClosingCustomerPayload): LinearLayout {
        val status = when (customer.status) {
            "RECEIVED" -> R.string.purchase_closing_received
            "CANCELLED" -> R.string.purchase_closing_cancelled
            else -> R.string.purchase_closing_waiting
        }
        return customerColumns(
            column().apply {
                addView(label(customer.customerName, 11f, true, R.color.primary_text))
                addView(
                    label(
                        context.getString(status),
                        10f,
                        true,
                        if (customer.status == "RECEIVED") R.color.accent else R.color.message_warning
                    ),
                    width(4)
                )
                // Creation time is shown as MM-dd HH:mm in the business zone.
                addView(label(format(customer.createdAt), 10f), width(3))
            },
            label(
                getContext().getString(
                    R.string.purchase_closing_stock_values,
                    customer.releasedEmptyBoxes,
                    customer.receivedBoxes,
                    customer.returnedEmptyBoxes
                ),
                11f,
                false,
                R.color.primary_text
            ),
            column().apply {
                // The prepayment and final receipt blocks are stacked in the right column, each
                // built by customerPayment.
                addView(
                    customerPayment(
                        R.string.purchase_closing_prepayment,
                        customer.prepaymentMethod,
                        customer.prepaymentStatus,
                        customer.prepaymentAmount
                    ),
                    width()
                )
                addView(
                    customerPayment(
                        R.string.purchase_closing_receipt,
                        customer.paymentMethod,
                        customer.paymentStatus,
                        customer.paymentAmount
                    ),
                    width(7)
                )
                // The payer line is shown only when a payer name is non-blank.
                if (customer.payerName.isNotBlank()) {
                    addView(
                        label(
                            context.getString(
                                R.string.purchase_closing_payer,
                                customer.payerName
                            ),
                            10f
                        ).apply { gravity = Gravity.END },
                        width(4)
                    )
                }
            }
        )
    }

    /**
     * The same weights (1.15, 0.95, 1.2) are used for the header and every customer row, so the
     * columns line up.
     */
    private fun customerColumns(
        first: View,
        stock: View,
        payment: View
    ): LinearLayout = horizontal().apply {
        addView(first, cell(1.15f))
        addView(stock, cell(0.95f, 6))
        addView(payment, cell(1.2f, 6))
    }

    /**
     * Title and status lines, both right-aligned. State "NONE" shows only the title and status
     * text, with no method or amount. The color follows the state: ledger, paid ("SETTLED" or
     * "SUCCEEDED"), none, and any other state in the stop color.
     */
    private fun customerPayment(
        title: Int,
        methodCode: String,
        state: String,
        amount: String
    ): LinearLayout = column().apply {
        addView(
            label(
                context.getString(title) +
                    if (state == "NONE") "" else " · ${method(methodCode)}",
                11f,
                true,
                R.color.primary_text
            ).apply { gravity = Gravity.END },
            width()
        )
        addView(
            label(
                status(state) + if (state == "NONE") "" else " ${money(amount)}",
                11f,
                true,
                when (state) {
                    "LEDGER" -> R.color.delivery_ledger_notice_text
                    "SETTLED", "SUCCEEDED" -> R.color.accent
                    "NONE" -> R.color.secondary_text
                    else -> R.color.action_stop
                }
            ).apply { gravity = Gravity.END },
            width(3)
        )
    }

    /**
     * Padded 11sp label on a small page-colored surface, used for remarks and cancellation ledger
     * lines.
     */
    private fun notice(value: String, color: Int) = label(value, 11f, false, color).apply {
        setPadding(dp(8), dp(6), dp(8), dp(6))
        background = BusinessVisualStyle.createSurface(
            context,
            R.color.delivery_page_background,
            6
        )
    }

    /**
     * Task number, falling back to the task id when blank, above a right-aligned snapshot time
     * that includes seconds.
     */
    private fun snapshotMeta(): LinearLayout = column().apply {
        addView(
            label(
                context.getString(
                    R.string.delivery_closing_task_number,
                    review.task.taskNumber.ifBlank { review.task.id }
                ),
                11f
            ).apply {
                isSingleLine = false
            },
            width()
        )
        addView(
            label(
                context.getString(
                    R.string.delivery_closing_snapshot,
                    Instant.parse(data.snapshotAt).atZone(zone)
                        .format(DateTimeFormatter.ofPattern("MM-dd HH:mm:ss"))
                ),
                11f
            ).apply {
                gravity = Gravity.END
                isSingleLine = true
                ellipsize = TextUtils.TruncateAt.END
            },
            width()
        )
    }

    /**
     * Returns "--" when the start is missing or when a summary has no stoppedAt. A negative span
     * is clamped to 0, and from 60 minutes up it splits into hours and minutes; for example, 135
     * minutes becomes 2 and 15.
     */
    private fun elapsed(): String {
        val start = review.task.startedAt?.let(Instant::parse) ?: return "--"
        val end = if (reviewSummaryOnly) {
            stoppedAt ?: return "--"
        } else Instant.parse(data.snapshotAt)
        val minutes = Duration.between(start, end).toMinutes().coerceAtLeast(0)
        return if (minutes < 60) {
            context.getString(R.string.delivery_closing_minutes, minutes)
        } else context.getString(
            R.string.delivery_closing_hours,
            minutes / 60,
            minutes % 60
        )
    }

    /**
     * Every text view goes through here: the size is in sp, the color is a resource id resolved
     * now, and bold reuses the current typeface.
     */
    private fun label(
        value: String,
        size: Float = 14f,
        bold: Boolean = false,
        color: Int = R.color.secondary_text
    ) = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(context.getColor(color))
        if (bold) setTypeface(typeface, Typeface.BOLD)
        // Adds 2dp of extra line spacing, scaled through dp.
        setLineSpacing(dp(2).toFloat(), 1f)
    }

    private fun column() = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
    }

    private fun horizontal() = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        // Top gravity keeps multi-line cells in a row aligned at their tops.
        gravity = Gravity.TOP
    }

    /**
     * Divider whose measured height is always 1dp; the width follows the parent's measure spec.
     */
    private fun divider() = object : View(context) {
        init {
            setBackgroundColor(context.getColor(R.color.delivery_card_border))
        }

        override fun onMeasure(width: Int, height: Int) {
            setMeasuredDimension(
                getDefaultSize(suggestedMinimumWidth, width),
                dp(1)
            )
        }
    }

    /**
     * Full width and content height, with an optional top margin in dp for spacing between stacked
     * children.
     */
    private fun width(top: Int = 0) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = dp(top) }

    /**
     * Zero width plus a weight lets sibling cells share the row's width in proportion to their
     * weights; start is a dp gap before the cell.
     */
    private fun cell(weight: Float, start: Int = 0) = LinearLayout.LayoutParams(
        0,
        LinearLayout.LayoutParams.WRAP_CONTENT,
        weight
    ).apply { marginStart = dp(start) }

    /**
     * Adds 0.5 before truncating to round; for example, 10dp at density 2.625 gives 26.25 + 0.5 =
     * 26.75, which truncates to 26px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()
    /**
     * setScale(2) has no rounding mode, so "12.5" becomes "12.50" and "3" becomes "3.00", while a
     * value with more than two nonzero decimals throws ArithmeticException. toPlainString avoids
     * exponent notation.
     */
    private fun amount(value: String) = BigDecimal(value).setScale(2).toPlainString()
    private fun money(value: String) = context.getString(
        R.string.delivery_closing_money,
        amount(value)
    )

    /**
     * Only positive values get an explicit plus sign; negatives already carry a minus and zero has
     * no sign, so -3.5 shows as "-3.50".
     */
    private fun signedMoney(value: BigDecimal) = context.getString(
        R.string.delivery_closing_signed_money,
        (if (value.signum() > 0) "+" else "") + value.setScale(2).toPlainString()
    )

    /**
     * Parses an ISO-8601 instant and shows it in the business zone as MM-dd HH:mm; malformed input
     * throws DateTimeParseException.
     */
    private fun format(value: String) = Instant.parse(value).atZone(zone)
        .format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))

    /**
     * Unknown method codes map to the "other" label.
     */
    private fun method(value: String) = context.getString(
        when (value) {
            "WECHAT" -> R.string.purchase_closing_method_wechat
            "CASH" -> R.string.purchase_closing_method_cash
            "ALIPAY" -> R.string.purchase_closing_method_alipay
            else -> R.string.purchase_closing_method_other
        }
    )

    /**
     * Maps payment states to labels; "PENDING", "PROCESSING" and "CASH_PENDING" share the pending
     * label, and "NONE" or any unknown state gets the none label.
     */
    private fun status(value: String) = context.getString(
        when (value) {
            "SETTLED", "SUCCEEDED" -> R.string.purchase_closing_status_paid
            "LEDGER" -> R.string.purchase_closing_status_ledger
            "PENDING", "PROCESSING", "CASH_PENDING" ->
                R.string.purchase_closing_status_pending
            "FAILED" -> R.string.purchase_closing_status_failed
            else -> R.string.purchase_closing_status_none
        }
    )
}
