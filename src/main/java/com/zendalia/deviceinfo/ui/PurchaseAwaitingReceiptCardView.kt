/*
 * Builds one card for a customer whose purchase is waiting to be received, entirely in code as
 * nested LinearLayouts. The constructor's init block adds the sections in order: header, an
 * optional urgent divider, the ledger summary, an optional balance note, remarks, and, only when
 * showActions is set, a footer and a collapsible options row. Every user choice goes out through
 * onAction with the action key and this card's customer. Expansion state lives in isExpanded and
 * is shown by updateExpansion. The More button flips it and reports the new value through
 * onExpansion, so the caller can keep it across rebuilds.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.TextAppearanceSpan
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import java.math.BigDecimal

internal class PurchaseAwaitingReceiptCardView(
    context: Context,
    private val customer: PurchasePendingCustomer,
    private val showActions: Boolean,
    private val isPreferred: Boolean,
    expanded: Boolean,
    private val onExpansion: (Boolean) -> Unit,
    private val onAction: (PurchasePendingCustomerAction, PurchasePendingCustomer) -> Unit
) : LinearLayout(context) {

    /**
     * Seeded from the constructor argument; it only has a visible effect when showActions is true,
     * because options and More are never added otherwise.
     */
    private var isExpanded = expanded
    /**
     * Created empty here and filled by buildOptions, which must run before updateExpansion toggles
     * its visibility.
     */
    private val options = LinearLayout(context)
    /**
     * Built eagerly so that footer, which attaches it, and updateExpansion, which restyles it,
     * share the same instance.
     */
    private val more = ReceivableCardActionButton(
        context,
        context.getString(R.string.delivery_pending_more),
        R.drawable.ic_receivable_layout_grid,
        16,
        12f,
        3
    )

    init {
        orientation = VERTICAL
        addView(header(), matchWidthWrapHeightParams())
        // Urgent customers get an extra divider under the header; its tag lets the divider be
        // found by tag lookup.
        if (customer.priority == PurchaseCustomerPriority.URGENT) {
            addView(
                rule().apply { tag = "purchase.receipt.urgentDivider" },
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(1)).apply {
                    topMargin = dp(8)
                }
            )
        }
        addView(summary(), matchWidthWrapHeightParams().apply { topMargin = dp(10) })
        // A negative debt or a negative empty-box count adds the direction note. For example,
        // debtAmount of -20 with emptyBoxes of 3 still adds it, because either sign test is
        // enough.
        if (customer.debtAmount.signum() < 0 || customer.emptyBoxes < 0) {
            addView(
                customerBalanceDirectionNote(context),
                matchWidthWrapHeightParams().apply { topMargin = dp(5) }
            )
        }
        remarks()?.let {
            addView(it, matchWidthWrapHeightParams().apply { topMargin = dp(10) })
        }
        // The footer, options and expansion wiring exist only in action mode, and their order
        // matters: options must be populated before being added and before updateExpansion reads
        // isExpanded.
        if (showActions) {
            addView(
                rule(),
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(1)).apply { topMargin = dp(10) }
            )
            addView(footer(), matchWidthWrapHeightParams().apply { topMargin = dp(8) })
            buildOptions()
            addView(options, matchWidthWrapHeightParams())
            updateExpansion()
        }
    }

    /**
     * The left column takes the remaining width (weight 1), and the current-box column is fixed at
     * 80dp on the right.
     */
    private fun header(): LinearLayout = row().apply {
        gravity = Gravity.TOP
        val left = LinearLayout(context).apply { orientation = VERTICAL }
        left.addView(
            label(customer.customerName, 17f, R.color.primary_text, true).apply {
                tag = "purchase.receipt.name"
                if (showActions) {
                    // mutate() gives this card its own drawable state, so tinting does not change
                    // the shared chevron used elsewhere.
                    val icon = context.getDrawable(R.drawable.ic_navigation_chevron_right)
                        ?.mutate()
                        ?.apply { setTint(context.getColor(R.color.secondary_text)) }
                    // Compound drawables set through setCompoundDrawablesRelative need explicit
                    // bounds; without them the icon draws at zero size.
                    icon?.setBounds(0, 0, dp(13), dp(13))
                    setCompoundDrawablesRelative(null, null, icon, null)
                    compoundDrawablePadding = dp(4)
                    isFocusable = true
                    setOnClickListener {
                        onAction(PurchasePendingCustomerAction.VIEW_DETAILS, customer)
                    }
                }
            },
            LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        )
        // Urgent takes precedence over preferred for both the badge text and the ink. The
        // background only tells urgent from everything else, so a preferred badge uses the normal
        // background.
        val urgent = customer.priority == PurchaseCustomerPriority.URGENT
        val badge = label(
            context.getString(
                when {
                    urgent -> DeliveryCustomerPriority.URGENT.labelRes
                    isPreferred -> R.string.purchase_receipt_priority_badge
                    else -> DeliveryCustomerPriority.NORMAL.labelRes
                }
            ),
            11f,
            when {
                urgent -> R.color.purchase_receipt_note_ink
                isPreferred -> R.color.purchase_receipt_blue
                else -> R.color.secondary_text
            }
        ).apply {
            setPadding(dp(6), dp(2), dp(6), dp(2))
            background = BusinessVisualStyle.createSurface(
                context,
                if (urgent) R.color.delivery_remark_warning_background
                else R.color.delivery_priority_normal_background,
                4
            )
        }
        left.addView(badge, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(5)
        })
        addView(left, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(10) })
        addView(
            currentBoxes(),
            LinearLayout.LayoutParams(dp(80), LayoutParams.WRAP_CONTENT)
        )
    }

    /**
     * Summary values come from the customer and its prepayment. The layout depends on whether a
     * non-failed prepayment exists: with one, the first row shows prepayment and debt and the box
     * ledger moves to its own row below a rule; without one, debt and the box ledger share the
     * first row.
     */
    private fun summary(): LinearLayout = LinearLayout(context).apply {
        orientation = VERTICAL
        tag = "purchase.receipt.summary"
        setPadding(dp(8), 0, dp(8), 0)
        background = BusinessVisualStyle.createSurface(context, R.color.purchase_receipt_summary_background, 5)
        // A FAILED prepayment is treated as absent; any other status counts as active.
        val activePrepayment = customer.prepayment
            ?.takeIf { it.status != PurchaseReceiptPrepaymentStatus.FAILED }
        val paidPrepayment = activePrepayment
            ?.takeIf { it.status == PurchaseReceiptPrepaymentStatus.SUCCEEDED }
        // Only a SUCCEEDED prepayment is added to the displayed debt. For example, a debtAmount of
        // 100 and a paid prepayment of 30 show 130 with the includes-prepayment suffix, while a
        // pending 30 leaves the debt at 100.
        val debt = customer.debtAmount.add(paidPrepayment?.amount ?: BigDecimal.ZERO)
        val debtField = ledgerField(
            title = context.getString(R.string.purchase_receipt_customer_debt),
            value = money(debt),
            score = paidPrepayment?.let {
                context.getString(R.string.purchase_receipt_includes_prepayment)
            },
            alignEnd = activePrepayment != null
        )
        val retained = customer.releasedEmptyBoxes
        // The ledger count is emptyBoxes plus the released boxes, for example 5 + 3 = 8. When
        // releasedEmptyBoxes is null, the value shows a dash.
        val ledgerBoxes =
            retained?.let { customer.emptyBoxes + it }
        val inclusiveBoxesField = ledgerField(
            title = context.getString(R.string.purchase_receipt_ledger_boxes),
            value = ledgerBoxes?.let(::quantity) ?: "—",
            score = context.getString(R.string.purchase_receipt_includes_current),
            alignEnd = true
        ).apply {
            tag = "purchase.receipt.inclusiveBoxes"
            // The accessibility text joins title, suffix and value with no separators, mirroring
            // what the field shows.
            contentDescription = "${context.getString(R.string.purchase_receipt_ledger_boxes)}" +
                "${context.getString(R.string.purchase_receipt_includes_current)}${ledgerBoxes?.let(::quantity) ?: "—"}"
        }
        // Title and ink tell a succeeded prepayment apart from one still waiting.
        val prepaymentField = activePrepayment?.let {
            val title = if (paidPrepayment != null) {
                R.string.purchase_receipt_prepay_current
            } else {
                R.string.purchase_receipt_prepay_waiting
            }
            ledgerField(
                title = context.getString(title),
                value = money(it.amount),
                alignEnd = false,
                ink = if (paidPrepayment != null) {
                    R.color.purchase_receipt_prepay_success_ink
                } else {
                    R.color.purchase_receipt_note_ink
                }
            )
        }?.apply { tag = "purchase.receipt.prepayment" }

        addView(row().apply {
            tag = "purchase.receipt.summaryFirstRow"
            setPadding(0, dp(8), 0, dp(8))
            addView(
                prepaymentField ?: debtField,
                LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
            )
            // With a prepayment, debt takes the wider 1.5 weight slot next to it; without one,
            // that slot holds the inclusive-box field. A field can have only one parent, so each
            // is added exactly once across both branches.
            addView(prepaymentField?.let { debtField } ?: inclusiveBoxesField, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.5f).apply {
                marginStart = dp(6)
            })
        }, matchWidthWrapHeightParams())
        // The inclusive-box field gets its own padded row here only when it was not already placed
        // in the first row.
        if (prepaymentField != null) {
            addView(rule(), LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(1)))
            addView(
                inclusiveBoxesField.apply {
                    setPadding(0, dp(8), 0, dp(8))
                },
                matchWidthWrapHeightParams()
            )
        }
    }

    /**
     * The field is a single row: a small title (with any suffix appended directly) followed by the
     * bold value, which fills the remaining width. Both use ink when it is given, so a coloured
     * field has a matching title and value.
     */
    private fun ledgerField(
        title: String,
        value: String,
        score: String? = null,
        alignEnd: Boolean = false,
        ink: Int? = null
    ): LinearLayout {
        val field = row()
        field.addView(label(title + score.orEmpty(), 11f, ink ?: R.color.secondary_text).apply {
            maxLines = 1
        })
        field.addView(label(value, 13f, ink ?: R.color.primary_text, true).apply {
            // The value's tag is keyed by the title text, so each field's value can be found by
            // its title.
            tag = "purchase.receipt.value.$title"
            maxLines = 1
            gravity = if (alignEnd) Gravity.END else Gravity.START
            // The value shrinks from 13 down to 9 in 1-step increments; unit 2 is scaled pixels,
            // so a long amount stays on one line instead of clipping.
            setAutoSizeTextTypeUniformWithConfiguration(9, 13, 1, 2)
        }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(5) })
        // For end alignment, the field is wrapped in an outer row with END gravity. The inner row
        // then wraps its content and sits against the end edge.
        if (!alignEnd) return field
        return row().apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            addView(field, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * Shows the released empty boxes as a large right-aligned number, with a dash when none is
     * recorded. The 50dp minimum height keeps the header's right column steady.
     */
    private fun currentBoxes(): LinearLayout = LinearLayout(context).apply {
        orientation = VERTICAL
        gravity = Gravity.END
        minimumHeight = dp(50)
        tag = "purchase.receipt.currentBoxes"
        val value = customer.releasedEmptyBoxes?.let { quantity(it.toLong()) } ?: "—"
        // The label and value are concatenated without a separator for accessibility.
        contentDescription = context.getString(R.string.purchase_receipt_current_boxes) + value
        addView(
            label(context.getString(R.string.purchase_receipt_current_boxes), 11f, R.color.secondary_text).apply {
                gravity = Gravity.END
            }
        )
        addView(
            label(
                value,
                29f,
                if (showActions) R.color.purchase_receipt_blue
                else resolvePurchaseReleasedBoxesValueColor(
                    PurchaseCustomerPrimaryAction.RECEIVE_GOODS,
                    false
                ),
                true
            ).apply {
                // Render the trailing unit character smaller and in the regular face
                if (value.endsWith("个")) {
                    text = SpannableString(value).apply {
                        // 12f / 29f is about 0.41, so at the full 29 size the unit renders at 12.
                        // Autosizing scales the base size and the ratio is kept.
                        setSpan(RelativeSizeSpan(12f / 29f), value.length - 1, value.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        // Size -1 leaves the text size to the RelativeSizeSpan, so this span only
                        // changes the face and style.
                        setSpan(
                            TextAppearanceSpan("sans-serif", Typeface.NORMAL, -1, null, null),
                            value.length - 1,
                            value.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
                gravity = Gravity.END
                maxLines = 1
                // Autosizing from 29 down to 12 keeps large counts on one line within the fixed
                // 80dp column.
                setAutoSizeTextTypeUniformWithConfiguration(12, 29, 1, 2)
            },
            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(2) }
        )
    }

    /**
     * Returns null when both remarks are null or blank, so init adds nothing. The delivery remark
     * comes first and is bold in primary ink; the customer remark is regular in secondary ink.
     */
    private fun remarks(): LinearLayout? {
        val items = listOf(
            customer.deliveryRemark to R.string.purchase_receipt_current_remark,
            customer.customerRemark to R.string.purchase_receipt_customer_remark
        ).filter { !it.first.isNullOrBlank() }
        if (items.isEmpty()) return null
        return LinearLayout(context).apply {
            orientation = VERTICAL
            items.forEachIndexed { index, item ->
                addView(
                    label(
                        context.getString(item.second, item.first!!.trim()),
                        12f,
                        if (item.second == R.string.purchase_receipt_current_remark) R.color.primary_text else R.color.secondary_text,
                        item.second == R.string.purchase_receipt_current_remark
                    ),
                    matchWidthWrapHeightParams().apply { if (index > 0) topMargin = dp(4) }
                )
            }
        }
    }

    private fun footer(): LinearLayout = row().apply {
        more.tag = "purchase.receipt.more"
        // The order matters: toggle the state, redraw locally, then notify the caller with the new
        // value.
        more.setOnClickListener {
            isExpanded = !isExpanded
            updateExpansion()
            onExpansion(isExpanded)
        }
        addView(more, LinearLayout.LayoutParams(dp(84), dp(44)))
        addView(
            button(
                context.getString(R.string.purchase_receipt_cancel),
                PurchasePendingCustomerAction.CANCEL_DELIVERY,
                false
            ).apply {
                // Cancelling is blocked while a prepayment is unresolved; the lowered alpha is the
                // only visual sign of the disabled state.
                isEnabled = !customer.hasUnresolvedPrepayment
                alpha = if (isEnabled) 1f else 0.42f
            },
            LinearLayout.LayoutParams(dp(72), dp(44)).apply { marginStart = dp(8) }
        )
        addView(
            button(
                context.getString(R.string.purchase_receipt_start_receiving),
                PurchasePendingCustomerAction.RECEIVE_GOODS,
                true
            ),
            LinearLayout.LayoutParams(0, dp(44), 1f).apply { marginStart = dp(8) }
        )
    }

    /**
     * The first menu action depends on navigationAvailable: navigate when a route exists,
     * otherwise add a location. Modifying boxes and viewing the profile are always present. All
     * actions share the row equally at a height of 44dp.
     */
    private fun buildOptions() {
        options.orientation = VERTICAL
        options.tag = "purchase.receipt.options"
        options.addView(
            rule(),
            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(1)).apply {
                topMargin = dp(8)
                bottomMargin = dp(5)
            }
        )
        val navigationAvailable = customer.navigationAvailable
        val actions = mutableListOf(
            menuAction(
                context.getString(
                    if (navigationAvailable) R.string.delivery_pending_view_navigation
                    else R.string.delivery_pending_add_location
                ),
                if (navigationAvailable) PurchasePendingCustomerAction.NAVIGATE
                else PurchasePendingCustomerAction.LOCATE,
                if (navigationAvailable) R.drawable.ic_delivery_navigation else R.drawable.ic_customer_location
            ),
            menuAction(
                context.getString(R.string.purchase_receipt_modify_boxes),
                PurchasePendingCustomerAction.MODIFY_RELEASED_EMPTY_BOXES,
                R.drawable.ic_customer_profile_name_edit
            ),
            menuAction(
                context.getString(R.string.purchase_receipt_profile),
                PurchasePendingCustomerAction.VIEW_DETAILS,
                R.drawable.ic_customer
            )
        )
        // Prioritizing is offered only to NORMAL customers with a non-blank releaseId, and it is
        // shown but disabled when the card is already preferred.
        if (customer.priority == PurchaseCustomerPriority.NORMAL && customer.releaseId.isNotBlank()) {
            actions += menuAction(
                context.getString(R.string.purchase_receipt_prioritize),
                PurchasePendingCustomerAction.PRIORITIZE_RECEIPT,
                R.drawable.ic_delivery_move_up
            ).apply {
                isEnabled = !isPreferred
                alpha = if (isEnabled) 1f else 0.42f
            }
        }
        options.addView(
            row().apply {
                tag = "purchase.receipt.optionsRow"
                actions.forEach {
                    addView(it, LinearLayout.LayoutParams(0, dp(44), 1f))
                }
            },
            matchWidthWrapHeightParams()
        )
    }

    /**
     * Runs once from init so the initial expanded argument is shown, and again on every More tap.
     */
    private fun updateExpansion() {
        options.visibility = if (isExpanded) VISIBLE else GONE
        more.update(
            context.getString(R.string.delivery_pending_more),
            if (isExpanded) R.drawable.ic_receivable_chevron_up else R.drawable.ic_receivable_layout_grid,
            "#4C6A81"
        )
        more.contentDescription = context.getString(
            if (isExpanded) R.string.purchase_carrier_options_expanded
            else R.string.purchase_carrier_options_collapsed
        )
    }

    /**
     * Each menu button is restyled through update right away, using the same label, icon and
     * colour string that updateExpansion applies to More.
     */
    private fun menuAction(
        title: String,
        key: PurchasePendingCustomerAction,
        icon: Int
    ) = ReceivableCardActionButton(context, title, icon, 16, 12f, 3, true).apply {
        update(title, icon, "#4C6A81")
        // The isEnabled check keeps a disabled action from reaching onAction even if a click is
        // still dispatched to the view.
        setOnClickListener { if (isEnabled) onAction(key, customer) }
    }

    /**
     * Primary buttons are filled with the blue surface and use card-background ink. Secondary
     * buttons use the card background with a border-coloured outline.
     */
    private fun button(
        title: String,
        key: PurchasePendingCustomerAction,
        primary: Boolean
    ) = label(title, 13f, if (primary) R.color.card_background else R.color.primary_text, primary).apply {
        gravity = Gravity.CENTER
        isFocusable = true
        background = BusinessVisualStyle.createSurface(
            context,
            if (primary) R.color.purchase_receipt_blue else R.color.card_background,
            6,
            if (primary) R.color.purchase_receipt_blue else R.color.delivery_card_border
        )
        setOnClickListener { if (isEnabled) onAction(key, customer) }
    }

    /**
     * Every text view on the card is built here. Font padding is dropped, fallback line spacing is
     * turned off where supported, and text selection and long clicks are off so taps reach the
     * click listeners.
     */
    private fun label(value: String, size: Float, ink: Int, bold: Boolean = false) =
        TextView(context).apply {
            includeFontPadding = false
            text = value
            textSize = size
            setTextColor(context.getColor(ink))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) setFallbackLineSpacing(false)
            // On P and later, bold means weight 600 derived from the current typeface; earlier
            // versions fall back to the medium sans-serif family.
            if (bold) typeface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Typeface.create(typeface, 600, false)
            } else {
                Typeface.create("sans-serif-medium", Typeface.NORMAL)
            }
            setTextIsSelectable(false)
            isLongClickable = false
        }

    private fun row() = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    private fun rule() = android.view.View(context).apply {
        setBackgroundColor(context.getColor(R.color.delivery_card_border))
    }

    /**
     * The count formats into a string resource; currentBoxes widens its value with toLong to match
     * this parameter.
     */
    private fun quantity(value: Long) = context.getString(R.string.delivery_customer_empty_boxes_value, value)
    /**
     * A trailing ".00" from the formatted amount is dropped, so "12.00" shows as "12" while
     * "12.50" is kept unchanged.
     */
    private fun money(value: BigDecimal) =
        context.getString(R.string.delivery_customer_debt_value, value.toPurchaseMoneyText().removeSuffix(".00"))
}
