/*
 * Builds a scrollable closing summary for one delivery task from a single DeliveryClosingData
 * snapshot. All child views are created once in init, in a single vertical column: an overview
 * card, the handover section, the temporary-balance section and, unless reviewSummaryOnly is set,
 * the customer cards, a footer and the snapshot details. Small private helpers (text, column,
 * divider, fullWidth) build every view, and money, boxes, emptyBoxes and signedMoney do all the
 * number formatting. The only changing state is an expand flag held in click-listener closures for
 * the temporary balances. Purpose labels that carry a remark open a remark sheet, passing
 * onBottomSafeAreaVisibilityChanged through to it.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.DeliveryClosingCustomerData
import com.zendalia.deviceinfo.data.DeliveryClosingData
import com.zendalia.deviceinfo.data.collectionDescription
import com.zendalia.deviceinfo.data.StoreTaskTemporaryBalanceData

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeFormatter

/**
 * Every view is built from the constructor values in init, and no method here rebuilds them, so
 * showing new data needs a new instance. When stoppedAt is set it replaces snapshotAt as the end
 * time. In review mode a null stoppedAt leaves the end time unknown, and the page shows "--".
 */
internal class DeliveryClosingPageView(
    context: Context,
    private val data: DeliveryClosingData,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val footerRes: Int = R.string.delivery_closing_footer,
    private val stoppedAt: Instant? = null,
    private val reviewSummaryOnly: Boolean = false,
) : ScrollView(context) {
    /**
     * Supplies the shared section layout (title, icon, header row) through section().
     */
    private val components = ClosingPageComponents(context)

    init {
        // Lets the column stretch to the viewport height when its content is shorter than the
        // screen.
        setFillViewport(true)
        // Lets content draw into any padding the ScrollView is later given, instead of clipping at
        // it.
        clipToPadding = false

        // This column is the ScrollView's only child, and detachReviewSummary depends on it being
        // child 0.
        addView(
            column().apply {
                setPadding(dp(8), dp(10), dp(8), dp(20))
                addView(createOverview(), fullWidth())
                addView(createDeliveryHandover(), fullWidth(10))
                addView(createTemporaryBalances(), fullWidth(10))
                // Review mode stops after the three summary cards, so customers, footer and
                // snapshot details are never built in that mode.
                if (!reviewSummaryOnly) {
                    addView(createCustomerList(), fullWidth(10))
                    addView(text(context.getString(footerRes), 13f), fullWidth(12))
                    addView(createSnapshotMeta(), fullWidth(12))
                }
            },
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
    }

    /**
     * Works only in review mode; check throws IllegalStateException otherwise. It returns the
     * content column after removing it, because a view can have only one parent and the caller can
     * then attach it elsewhere. After this call the ScrollView has no content.
     */
    internal fun detachReviewSummary(): View {
        check(reviewSummaryOnly)
        return getChildAt(0).also {
            removeView(it)
        }
    }

    /**
     * Stacks two 11sp lines: the task number, and the snapshot time in data.timezone with seconds.
     */
    private fun createSnapshotMeta() = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(
            text(
                context.getString(
                    R.string.delivery_closing_task_number,
                    data.task.taskNumber.ifBlank { data.task.id },
                ),
                11f,
            ).apply {
                gravity = Gravity.START
                // The task number may wrap onto several lines, while the snapshot line below is
                // held to one line and ends in an ellipsis.
                isSingleLine = false
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
        addView(
            text(
                context.getString(
                    R.string.delivery_closing_snapshot,
                    data.snapshotAt.atZone(data.timezone).format(TIME_WITH_SECONDS),
                ),
                11f,
            ).apply {
                gravity = Gravity.END
                isSingleLine = true
                ellipsize = TextUtils.TruncateAt.END
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
    }

    /**
     * Dark header card with the title, the employee name and a timing line. Missing start or end
     * times show as "--".
     */
    private fun createOverview() = column().apply {
        background = BusinessVisualStyle.createSurface(context, R.color.delivery_control_navy, 14)
        setPadding(dp(16), dp(14), dp(16), dp(15))

        // startedAt is stored as text and must be ISO-8601 instant text such as
        // 2024-01-01T08:00:00Z, or Instant.parse throws. A null startedAt gives a null start.
        val started = data.task.startedAt?.let(Instant::parse)
        val startedText = started?.atZone(data.timezone)?.format(DATE_AND_TIME) ?: "--"
        // Must match the rule in elapsed. With stoppedAt null, normal mode ends at snapshotAt,
        // while review mode has no end and shows "--".
        val ended = if (reviewSummaryOnly) stoppedAt else stoppedAt ?: data.snapshotAt
        val endedText = ended
            ?.atZone(data.timezone)
            ?.format(DATE_AND_TIME)
            ?: "--"
        // A blank assigned name is replaced by the localized unknown-employee label.
        val employee = data.task.assignedEmployeeName.ifBlank {
            context.getString(R.string.delivery_closing_unknown_employee)
        }

        addView(
            TextView(context).apply {
                val title = context.getString(R.string.delivery_closing_handover_title)
                val employeeText = context.getString(R.string.delivery_closing_employee, employee)
                // Joins title, three spaces and the employee text. Spans are placed by length:
                // with a 4-character title and 6-character employee text the total length is 13,
                // so the title spans 0..4 (1.5x size and bold) and the employee part spans 7..13
                // (bold).
                text = SpannableStringBuilder(title).apply {
                    append("   ")
                    append(employeeText)
                    setSpan(
                        RelativeSizeSpan(1.5f),
                        0,
                        title.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                    setSpan(StyleSpan(Typeface.BOLD), 0, title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    setSpan(
                        StyleSpan(Typeface.BOLD),
                        length - employeeText.length,
                        length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                }
                // The base size is 14sp, so the 1.5x title span renders at 21sp.
                textSize = 14f
                setTextColor(context.getColor(android.R.color.white))
                isSingleLine = true
                ellipsize = TextUtils.TruncateAt.END
            },
            fullWidth(),
        )
        // The start, end and elapsed text sit on one line that auto-sizes from 12sp down to 9sp in
        // 1sp steps before truncating, then is dimmed to 80% opacity.
        addView(
            singleLineText(
                context.getString(
                    R.string.delivery_closing_timing,
                    startedText,
                    endedText,
                    elapsed(started),
                ),
                9,
                12,
                false,
                android.R.color.white,
            ).apply { this.alpha = 0.8f },
            fullWidth(12),
        )
    }

    private fun createDeliveryHandover(): LinearLayout =
        DeliveryHandoverView(context, data)

    /**
     * The net balance is income minus expense, for example 120.5 − 30 gives "+90.50" through
     * signedMoney. The section starts collapsed, and tapping it toggles a hidden detail table.
     */
    private fun createTemporaryBalances(): LinearLayout {
        val balance = data.temporaryIncome.subtract(data.temporaryExpense)
        val balanceText = signedMoney(balance)
        val hasBalances = data.temporaryBalances.isNotEmpty()
        val section = section(
            R.string.delivery_closing_temporary_data,
            R.drawable.ic_action_temporary_balance,
            R.color.action_replenishment_adjustment,
            R.color.delivery_remark_warning_background,
        )
        // Relies on the first child of a components.section result being its horizontal header
        // row. The summary text and the expand label are appended to that row.
        val sectionHeader = section.getChildAt(0) as LinearLayout
        // Holds the divider, column header and one row per balance, and stays GONE until expanded.
        val expandedContent = column().apply {
            contentDescription = context.getString(R.string.delivery_closing_temporary_details)
            visibility = GONE
        }
        // Expansion state lives only in the listener closure, so it resets to collapsed whenever
        // the view is built again.
        var isExpanded = false
        expandedContent.addView(
            divider(),
            fullWidth(10),
        )
        expandedContent.addView(
            temporaryBalanceColumns(
                context.getString(R.string.delivery_closing_temporary_purpose),
                context.getString(R.string.delivery_closing_temporary_amount),
                context.getString(R.string.delivery_closing_temporary_type),
                header = true,
            ),
            fullWidth(9),
        )
        // Inside this loop the lambda parameter shadows the outer net balance, so balance here is
        // one list item. Each item row is preceded by a divider.
        data.temporaryBalances.forEach { balance ->
            expandedContent.addView(divider(), fullWidth(7))
            expandedContent.addView(temporaryBalanceItem(balance), fullWidth(7))
        }

        // The choice depends on whether the list has items, not on the totals, so items that net
        // to zero still show the summary with "0.00".
        val summaryText = if (hasBalances) {
            context.getString(R.string.delivery_closing_temporary_summary, balanceText)
        } else {
            context.getString(R.string.delivery_closing_temporary_empty)
        }
        sectionHeader.addView(text(summaryText, 12f, true, R.color.primary_text))
        // Only a non-empty list makes the card clickable. An empty list gets a static description,
        // and its detail column stays GONE for good.
        if (hasBalances) {
            val expandButton = text(
                context.getString(R.string.delivery_closing_expand),
                11f,
                true,
                R.color.accent,
            )
            sectionHeader.addView(
                expandButton,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { marginStart = dp(8) },
            )
            section.background = BusinessVisualStyle.createClickableSurface(
                context,
                R.color.card_background,
                13,
                R.color.delivery_card_border,
            )
            section.isClickable = true
            section.isFocusable = true
            // Syncs three things from isExpanded: the detail visibility, the button label and the
            // card's accessibility description, which embeds the net balance text.
            fun renderExpansion() {
                expandedContent.visibility = if (isExpanded) VISIBLE else GONE
                expandButton.setText(
                    if (isExpanded) R.string.delivery_closing_collapse
                        else R.string.delivery_closing_expand,
                )
                section.contentDescription = context.getString(
                    when {
                        isExpanded -> R.string.delivery_closing_temporary_collapse_description
                        else -> R.string.delivery_closing_temporary_expand_description
                    },
                    balanceText,
                )
            }
            // Each tap flips the flag and redraws, so two taps return the card to collapsed.
            section.setOnClickListener {
                isExpanded = !isExpanded
                renderExpansion()
            }
            // Sets the collapsed label and description before the first tap.
            renderExpansion()
        } else {
            section.contentDescription =
                context.getString(R.string.delivery_closing_temporary_empty_description)
        }
        // Added after the header in both cases, so the header stays on top.
        section.addView(expandedContent, fullWidth())
        return section
    }

    /**
     * Only the exact type string "INCOME" counts as income, with the accent color. Any other
     * value, including a different case, is shown with the expense label and the stop color.
     */
    private fun temporaryBalanceItem(balance: StoreTaskTemporaryBalanceData): LinearLayout {
        val item = column()
        val isIncome = balance.type == "INCOME"
        item.addView(
            temporaryBalanceColumns(
                balance.purpose,
                money(balance.amount),
                item.context.getString(
                    if (isIncome) R.string.delivery_closing_temporary_income_type
                        else R.string.delivery_closing_temporary_expense_type,
                ),
                typeColor = if (isIncome) R.color.accent else R.color.action_stop,
                purposeRemark = balance.remark.takeIf(String::isNotBlank),
            ),
        )
        return item
    }

    /**
     * Lays out a three-column row weighted 1.25, 0.72 and 0.78 out of 2.75, about 45%, 26% and 28%
     * of the width before the 8dp margins. Header rows use 11sp, a bold secondary-colored purpose
     * and plain amount and type. Item rows use 13sp with a plain purpose and bold amount and type.
     */
    private fun temporaryBalanceColumns(
        purpose: String,
        amount: String,
        type: String,
        header: Boolean = false,
        typeColor: Int = R.color.secondary_text,
        purposeRemark: String? = null,
    ) = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        weightSum = 2.75f
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        )
        val size = if (header) 11f else 13f
        val purposeView = text(purpose, size, header, if (header) R.color.secondary_text else R.color.primary_text)
        purposeView.apply {
            // Item purposes may wrap to two lines, while header labels stay on one.
            maxLines = if (header) 1 else 2
            ellipsize = TextUtils.TruncateAt.END
            // A remark turns the purpose into an underlined accent-colored link. This color
            // replaces the one text() set just before.
            if (purposeRemark != null) {
                setTextColor(context.getColor(R.color.accent))
                paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
                isClickable = true
                isFocusable = true
                contentDescription = context.getString(
                    R.string.delivery_closing_temporary_remark_open_description,
                    purpose,
                )
                // Each tap creates a new remark sheet and forwards the page's safe-area callback
                // to it.
                setOnClickListener {
                    DeliveryTemporaryBalanceRemarkSheet(
                        context,
                        onBottomSafeAreaVisibilityChanged,
                    ).showRemark(purpose, purposeRemark)
                }
            }
        }
        addView(
            purposeView,
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.25f),
        )
        addView(
            text(amount, size, !header, if (header) R.color.secondary_text else R.color.primary_text).apply {
                gravity = Gravity.END
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.72f).apply {
                marginStart = dp(8)
            },
        )
        addView(
            text(type, size, !header, typeColor).apply {
                gravity = Gravity.END
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.78f).apply {
                marginStart = dp(8)
            },
        )
    }

    /**
     * Shows a summary of customer count, delivered boxes and returned empty boxes, then one card
     * per customer, or a no-customers message.
     */
    private fun createCustomerList(): LinearLayout {
        val section = section(
            R.string.delivery_closing_customer_list,
            R.drawable.ic_customer_record,
            R.color.delivery_customer_action_background,
            R.color.delivery_remark_info_background,
        )
        section.contentDescription = section.context.getString(
            R.string.delivery_closing_customer_section_description,
        )
        section.background = BusinessVisualStyle.createSurface(
            section.context,
            R.color.screen_background,
            13,
            R.color.delivery_card_border,
        )
        section.addView(
            text(
                section.context.getString(
                    R.string.delivery_closing_customer_option_summary,
                    data.customers.size,
                    boxes(data.deliveredBoxes),
                    emptyBoxes(data.returnedEmptyBoxes),
                ),
                11f,
            ),
            fullWidth(6),
        )
        // Returns early, so an empty list shows only the summary and the message.
        if (data.customers.isEmpty()) {
            addCustomerEmptyState(section)
            return section
        }
        // The first card gets a 12dp top margin and later ones 9dp. The sequence number shown on
        // each card is index + 1.
        data.customers.forEachIndexed { index, customer ->
            section.addView(
                createCustomerCard(customer, index),
                fullWidth(if (index == 0) 12 else 9),
            )
        }

        return section
    }

    private fun createCustomerCard(customer: DeliveryClosingCustomerData, index: Int) =
        column().apply {
            // Tags on the card, total and remark are built from taskKey so they can be found by
            // tag. Two customers with the same taskKey would share tags.
            tag = "delivery.closing.customer.card.${customer.taskKey}"
            contentDescription = customerDescription(customer)
            background = BusinessVisualStyle.createSurface(
                context,
                R.color.card_background,
                11,
                R.color.delivery_card_border,
            )
            setPadding(dp(12), dp(10), dp(12), dp(10))
            addView(
                LinearLayout(context).apply {
                    gravity = Gravity.TOP
                    addView(
                        text(
                            context.getString(
                                R.string.delivery_closing_customer_sequence,
                                index + 1,
                                customer.customerName,
                            ),
                            14f,
                            true,
                            R.color.primary_text,
                        ).apply {
                            // Restyles the first two characters of the formatted line. At 14sp,
                            // the 0.78571427 factor gives about 11sp, and those characters are
                            // grey. The formatted text must be at least two characters long, or
                            // setSpan throws.
                            text = SpannableStringBuilder(text).apply {
                                setSpan(
                                    RelativeSizeSpan(0.78571427f),
                                    0,
                                    2,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                                )
                                setSpan(
                                    ForegroundColorSpan(context.getColor(R.color.secondary_text)),
                                    0,
                                    2,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                                )
                            }
                            maxLines = 2
                            ellipsize = TextUtils.TruncateAt.END
                        },
                        LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1f,
                        ),
                    )
                    addView(
                        text(
                            context.getString(
                                R.string.delivery_closing_customer_total,
                                money(customer.paymentAmount),
                            ),
                            17f,
                            false,
                            R.color.primary_text,
                        ).apply {
                            // Same treatment for the total: 17sp × 0.64705884 ≈ 11sp for the first
                            // two characters, which are also forced to normal weight and grey
                            // while the rest stays bold.
                            text = SpannableStringBuilder(text).apply {
                                setSpan(
                                    RelativeSizeSpan(0.64705884f),
                                    0,
                                    2,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                                )
                                setSpan(
                                    StyleSpan(Typeface.BOLD),
                                    2,
                                    length,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                                )
                                setSpan(
                                    ForegroundColorSpan(context.getColor(R.color.secondary_text)),
                                    0,
                                    2,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                                )
                            }
                            tag = "delivery.closing.customer.total.${customer.taskKey}"
                            // The total is capped at 160dp, so a long amount cannot squeeze the
                            // name column to nothing.
                            maxWidth = dp(160)
                            gravity = Gravity.END
                        },
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                        ).apply {
                            marginStart = dp(8)
                        },
                    )
                },
                fullWidth(),
            )
            // The second row splits 0.85 to 1.15, roughly 42% for the delivery time (in
            // data.timezone) and 58% for the goods text.
            addView(
                LinearLayout(context).apply {
                    gravity = Gravity.TOP
                    addView(
                        text(
                            context.getString(
                                R.string.delivery_closing_customer_delivered_time,
                                customer.deliveredAt.atZone(data.timezone).format(TIME_ONLY),
                            ),
                            11f,
                        ),
                        LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            0.85f,
                        ),
                    )
                    addView(
                        text(
                            context.getString(
                                R.string.delivery_closing_customer_card_goods,
                                boxes(customer.deliveredBoxes),
                                emptyBoxes(customer.returnedEmptyBoxes),
                            ),
                            12f,
                        ).apply {
                            gravity = Gravity.END
                        },
                        LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1.15f,
                        ).apply {
                            marginStart = dp(6)
                        },
                    )
                },
                fullWidth(3),
            )
            addView(divider(), fullWidth(7))
            // Each collection becomes a row labelled with a role chosen from collectionScene and a
            // state chosen from status, joined with " · ". Unknown scenes and statuses fall back
            // to the else labels.
            customer.collections.forEach { collection ->
                val role = when (collection.collectionScene) {
                    "DELIVERY" -> "送货人员"
                    "STORE" -> "店铺"
                    else -> "应收"
                }
                val state = when (collection.status) {
                    PAYMENT_LEDGER -> "已记账"
                    // For settled rows, methodType must be the exact name of a
                    // DeliveryCollectionMethod constant, because valueOf throws
                    // IllegalArgumentException otherwise.
                    PAYMENT_SETTLED ->
                        "${DeliveryCollectionMethod.valueOf(collection.methodType).label}已收"
                    "CLOSED" -> "已抵扣"
                    else -> "未收"
                }
                addView(
                    customerPaymentRow(
                        "$role · $state",
                        BigDecimal(collection.amount),
                        collection.status,
                    ),
                    fullWidth(4),
                )
            }
            // With no collections, a fixed line replaces the payment rows.
            if (customer.collections.isEmpty()) {
                addView(text("无需收款", 12f), fullWidth(4))
            }
            // The difference notice, when present, always comes last on the card.
            createCustomerDifferenceNotice(customer)?.let {
                addView(it, fullWidth(7))
            }
        }

    /**
     * The label and the amount use the same color chosen from status. CLOSED shares the ledger
     * color, and any unrecognized status gets the warning color.
     */
    private fun customerPaymentRow(
        label: String,
        amount: BigDecimal,
        status: String,
    ) =
        LinearLayout(context).apply {
            gravity = Gravity.TOP
            addView(
                text(
                    label,
                    12f,
                    color = when (status) {
                        PAYMENT_LEDGER -> R.color.delivery_ledger_notice_text
                        PAYMENT_SETTLED -> R.color.completed_collection_received
                        "CLOSED" -> R.color.delivery_ledger_notice_text
                        else -> R.color.message_warning
                    },
                ),
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
            )
            addView(
                text(
                    money(amount),
                    14f,
                    true,
                    when (status) {
                        PAYMENT_LEDGER -> R.color.delivery_ledger_notice_text
                        PAYMENT_SETTLED -> R.color.completed_collection_received
                        "CLOSED" -> R.color.delivery_ledger_notice_text
                        else -> R.color.message_warning
                    },
                ).apply {
                    maxWidth = dp(160)
                    gravity = Gravity.END
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { marginStart = dp(10) },
            )
        }

    /**
     * Returns null only when createDeliveryDifferenceDecisionView returns null and the combined
     * remark is null or blank. Otherwise it returns the decision view, or a plain warning-colored
     * column, with the remark line appended.
     */
    private fun createCustomerDifferenceNotice(customer: DeliveryClosingCustomerData): LinearLayout? {
        val decisionView = createDeliveryDifferenceDecisionView(
            context = context,
            emptyBoxDifference = customer.emptyBoxDifference,
            amountDifference = customer.amountDifference,
            emptyBoxHandling = customer.emptyBoxHandling,
            emptyBoxRemark = "",
            amountHandling = customer.amountHandling,
            amountRemark = "",
            showLedgerDifferences = true,
            fitReasonColumns = true,
        )
        val closingRemark = sharedDeliveryDifferenceRemark(
            customer.emptyBoxRemark,
            customer.amountRemark,
            customer.completionRemark,
        )
        if (decisionView == null && closingRemark.isNullOrBlank()) {
            return null
        }
        // With no decision view, a remark alone still needs a container, so a warning-tinted
        // column is built.
        val notice = decisionView ?: column().apply {
            background = BusinessVisualStyle.createSurface(
                context,
                R.color.delivery_remark_warning_background,
                9,
            )
        }
        notice.tag = "delivery.closing.customer.differences.${customer.taskKey}"
        // The remark line is added only when the combined remark has text.
        if (!closingRemark.isNullOrBlank()) {
            notice.addView(
                text("备注:$closingRemark", 12.5f, color = R.color.primary_text).apply {
                    tag = "delivery.closing.customer.remark.${customer.taskKey}"
                    setLineSpacing(0f, 1.12f)
                    // The top padding is 6dp when the remark stands alone and 2dp when it sits
                    // under the decision view's content.
                    setPadding(
                        dp(9),
                        if (decisionView == null) dp(6) else dp(2),
                        dp(9),
                        dp(6),
                    )
                },
                fullWidth(),
            )
        }
        return notice
    }

    private fun addCustomerEmptyState(section: LinearLayout) {
        section.addView(
            text(section.context.getString(R.string.delivery_closing_no_customers), 13f),
            fullWidth(10),
        )
    }

    private fun paymentMethodLine(customer: DeliveryClosingCustomerData) =
        customer.collections.collectionDescription()

    /**
     * setScale(2) without a rounding mode requires each amount to need no more than two decimals,
     * or BigDecimal throws ArithmeticException.
     */
    private fun paymentStatusAmountLine(customer: DeliveryClosingCustomerData) =
        "已收 ¥${customer.amountFor(PAYMENT_SETTLED).setScale(2)}" +
            " · 未收 ¥${customer.amountFor(PAYMENT_PENDING).setScale(2)}"

    /**
     * Builds the card's accessibility text from the name, delivered boxes, returned empty boxes
     * and the collection description.
     */
    private fun customerDescription(customer: DeliveryClosingCustomerData): String =
        "${customer.customerName}，送货${customer.deliveredBoxes}箱，" +
            "回空${customer.returnedEmptyBoxes}个，" +
            customer.collections.collectionDescription()

    /**
     * Delegates to components so that all sections share one header layout.
     */
    private fun section(titleRes: Int, iconRes: Int, accentColor: Int, iconBackground: Int) =
        components.section(titleRes, iconRes, accentColor, iconBackground)

    /**
     * Splits a row into two equal halves: a 13sp label on the left and a bold, right-aligned 14sp
     * value.
     */
    private fun row(labelRes: Int, value: String): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            val labelText = context.getString(labelRes)
            addView(
                text(labelText, 13f),
                LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f,
                ),
            )
            addView(
                text(value, 14f, true, R.color.primary_text).apply {
                    gravity = Gravity.END
                },
                LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f,
                ),
            )
        }

    /**
     * Central text factory. The color defaults to secondary, every line gets 2dp of extra spacing,
     * and bold keeps the current typeface family.
     */
    private fun text(
        value: String,
        size: Float,
        bold: Boolean = false,
        color: Int = R.color.secondary_text,
    ): TextView =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(context.getColor(color))
            setLineSpacing(dp(2).toFloat(), 1f)
            if (bold) {
                setTypeface(typeface, Typeface.BOLD)
            }
        }

    /**
     * Starts at the maximum size, then uniform auto-sizing shrinks the text one sp at a time down
     * to minimumSize. Sizes are whole sp values.
     */
    private fun singleLineText(
        value: String,
        minimumSize: Int,
        maximumSize: Int,
        bold: Boolean,
        color: Int,
    ): TextView =
        text(value, maximumSize.toFloat(), bold, color).apply {
            isSingleLine = true
            setAutoSizeTextTypeUniformWithConfiguration(
                minimumSize,
                maximumSize,
                1,
                TypedValue.COMPLEX_UNIT_SP,
            )
        }

    /**
     * Plain vertical LinearLayout used as the container for sections and cards.
     */
    private fun column() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    /**
     * The height is fixed at one dp in onMeasure whatever the layout params ask for, while the
     * width follows the parent spec.
     */
    private fun divider(): View = object : View(context) {
        init {
            setBackgroundColor(context.getColor(R.color.delivery_card_border))
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            setMeasuredDimension(
                getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
                dp(1),
            )
        }
    }

    /**
     * Uses the same end rule as createOverview. A missing start or end gives "--", and a negative
     * span is clamped to 0. For example, 45 minutes uses the minutes string, while 135 minutes
     * uses the hours string with 2 and 15.
     */
    private fun elapsed(started: Instant?): String {
        val ended = if (reviewSummaryOnly) stoppedAt else stoppedAt ?: data.snapshotAt
        val minutes = started
            ?.let { start -> ended?.let { end -> Duration.between(start, end).toMinutes().coerceAtLeast(0) } }
            ?: return "--"
        return if (minutes < 60) {
            context.getString(R.string.delivery_closing_minutes, minutes)
        } else {
            context.getString(
                R.string.delivery_closing_hours,
                minutes / 60,
                minutes % 60,
            )
        }
    }

    /**
     * Rounds to two places with HALF_UP, so 2.345 becomes "2.35" and −2.345 becomes "−2.35",
     * before inserting the value into the money string.
     */
    private fun money(value: BigDecimal) =
        context.getString(
            R.string.delivery_closing_money,
            value.setScale(2, RoundingMode.HALF_UP).toPlainString(),
        )

    private fun boxes(value: Long) =
        context.getString(R.string.delivery_closing_boxes, value)

    private fun emptyBoxes(value: Long) =
        context.getString(R.string.delivery_closing_empty_boxes, value)

    /**
     * The plus sign is chosen from the unrounded value, so 0.004 shows as "+0.00", zero as "0.00",
     * and negative values keep their own minus sign.
     */
    private fun signedMoney(value: BigDecimal): String {
        val formatted = value.setScale(2, RoundingMode.HALF_UP).toPlainString()
        val signed = if (value > BigDecimal.ZERO) "+$formatted" else formatted
        return context.getString(R.string.delivery_closing_signed_money, signed)
    }
    /**
     * Full-width, wrap-height params with an optional top margin, used for nearly every stacked
     * child.
     */
    private fun fullWidth(top: Int = 0) =
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(top) }

    /**
     * Payment status strings compared with collection.status. "CLOSED" and "INCOME" are compared
     * inline instead. The formatters carry no zone, so callers apply data.timezone with atZone
     * first.
     */
    private companion object {
        const val PAYMENT_LEDGER = "LEDGER"
        const val PAYMENT_PENDING = "PENDING"
        const val PAYMENT_SETTLED = "SETTLED"
        val DATE_AND_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("MM-dd HH:mm")
        val TIME_ONLY: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
        val TIME_WITH_SECONDS: DateTimeFormatter = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss")
    }
}
