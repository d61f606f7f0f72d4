/*
 * Renders one delivery-collection card for a record and rebuilds its whole view tree on every
 * bind. Completed records are handed to bindCompletedDeliveryCollectionCard, and the method
 * returns early. Pending records get a header with the customer name, status and amount, then an
 * action row with a "更多" toggle and a complete button. A collapsible panel of four optional
 * actions follows, and the whole body can be wrapped in CollectionDifferenceView. Expansion state
 * lives only in a local variable captured by the toggle listener, and views carry taskKey-based
 * tags so they can be found later.
 */
package com.zendalia.deviceinfo.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

@SuppressLint("SetTextI18n")
class DeliveryCollectionCardItem(context: Context) : LinearLayout(context) {
    /**
     * Callbacks passed as null leave their option button disabled. initiallyExpanded and
     * onExpansionChanged let the caller keep the panel state across rebinds, because nothing here
     * persists it.
     */
    fun bind(
        record: DeliveryCollectionCard,
        details: () -> Unit,
        complete: () -> Unit,
        allowLedger: Boolean = false,
        revise: (() -> Unit)? = null,
        addDeposit: (() -> Unit)? = null,
        deductDeposit: (() -> Unit)? = null,
        initiallyExpanded: Boolean = false,
        onExpansionChanged: (Boolean) -> Unit = {},
        displayPayment: (() -> Unit)? = null,
        completedPendingText: String = "待收款",
        highlightCompletedUnpaid: Boolean = false,
        customerProfile: (() -> Unit)? = null
    ) {
        // The card can be bound again with another record, so earlier children are cleared first;
        // otherwise the views of every bind would pile up.
        removeAllViews()
        orientation = VERTICAL
        // The tag is set before the completed branch, so both kinds of card can be found by the
        // same taskKey tag.
        tag = "collection.card.${record.taskKey}"
        if (record.isCompleted) {
            bindCompletedDeliveryCollectionCard(
                card = this,
                record = record,
                details = details,
                pendingText = completedPendingText,
                highlightUnpaid = highlightCompletedUnpaid,
                customerProfile = customerProfile
            )
            return
        }
        // Reset height, click, focus and description state that an earlier bind of this same view
        // may have left, because the pending layout below sets none of them.
        minimumHeight = 0
        setOnClickListener(null)
        isClickable = false
        isFocusable = false
        contentDescription = null
        setPadding(dp(14), dp(10), dp(14), dp(10))
        background = BusinessVisualStyle.createSurface(
            context = context,
            fillColorRes = R.color.delivery_collection_pending_background,
            cornerRadiusDp = 4,
            strokeColorRes = R.color.delivery_collection_pending_border
        )

        val top = LinearLayout(context).apply { gravity = Gravity.TOP }
        val name = LinearLayout(context).apply {
            orientation = VERTICAL
            // The label is named nameLabel so the nested repeated-customer row below can add this
            // very TextView into itself.
            label("${record.customerName} ›", 16f, "#102A43").apply nameLabel@{
                setTypeface(typeface, Typeface.BOLD)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                minHeight = dp(28)
                gravity = Gravity.CENTER_VERTICAL
                contentDescription = "${record.customerName}送货明细"
                // The Elvis operator falls back to details() only when customerProfile is null,
                // because invoke() on a non-null lambda returns Unit, which is never null.
                setOnClickListener { customerProfile?.invoke() ?: details() }
                customerProfile?.let {
                    bindCustomerProfileName(record.customerId, record.customerName, it)
                }
                // Inside this TextView apply, addView resolves to the enclosing name column,
                // because TextView has no addView. The repeated-customer branch puts a "多次" badge
                // first and gives the name weight 1, so it fills the remaining width and
                // ellipsizes.
                if (record.isRepeatedCustomer) {
                    val repeatedCustomerLine = LinearLayout(context).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        label("多次", 11f, "#275D99").apply {
                            tag = "collection.repeated.${record.taskKey}"
                            gravity = Gravity.CENTER
                            setPadding(dp(4), 0, dp(4), 0)
                            background = surface("#E6EFFD", 4)
                            contentDescription = "本趟多次送货"
                        }.let { addView(it, LayoutParams(WRAP_CONTENT, dp(18))) }
                        addView(this@nameLabel, LayoutParams(0, dp(28), 1f).apply { marginStart = dp(4) })
                    }
                    addView(repeatedCustomerLine, LayoutParams(MATCH_PARENT, dp(28)))
                } else {
                    addView(this, LayoutParams(MATCH_PARENT, dp(28)))
                }
            }
            // Status line with a fixed "待收款" badge, which does not use completedPendingText,
            // followed by the delivery time.
            LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                label("待收款", 11f, "#9C641E").apply {
                    setPadding(dp(5), dp(1), dp(5), dp(1))
                    background = surface("#FFF3DF", 5)
                }.also { addView(it) }
                label("${record.deliveredAt} 已送达", 11f, "#7B8D9E").also {
                    addView(it, LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dp(7) })
                }
            }.also { addView(it, LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(1) }) }
        }
        top.addView(name, LayoutParams(0, WRAP_CONTENT, 1f))
        top.addView(
            LinearLayout(context).apply {
                orientation = VERTICAL
                gravity = Gravity.END
                // The amount caption may wrap to two lines but is capped at 160dp, so a long
                // caption cannot squeeze the weighted name column to nothing.
                label(record.amountLabel, 11f, "#70869B").apply {
                    tag = "collection.amount.label.${record.taskKey}"
                    maxLines = 2
                    gravity = Gravity.END
                    maxWidth = dp(160)
                }.also { addView(it, LayoutParams(WRAP_CONTENT, WRAP_CONTENT)) }
                label(record.amountText, 25f, "#168C85").apply {
                    tag = "collection.amount.${record.taskKey}"
                    maxLines = 1
                    gravity = Gravity.END
                }.also {
                    addView(it, LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(2) })
                }
            },
            LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dp(10) }
        )
        addView(top, LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        val mainActions = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        mainActions.addView(
            LinearLayout(context).apply {
                orientation = VERTICAL
                addView(
                    label(
                        "送货 ${record.deliveredBoxes} 箱 · 回空箱 ${record.returnedEmptyBoxes} 个",
                        12f,
                        "#526E88"
                    )
                )
                addView(
                    label("收款人：${record.recipientLabel}", 11f, "#7B8D9E").apply {
                        layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                            topMargin = dp(3)
                        }
                    }
                )
            },
            LayoutParams(0, WRAP_CONTENT, 1f)
        )
        // Its click listener is attached further down, after the options panel it toggles exists.
        val moreOptionsButton = ReceivableCardActionButton(
            context = context,
            title = "更多",
            icon = R.drawable.ic_receivable_layout_grid,
            size = 16,
            font = 13f
        ).apply {
            tag = "collection.more.${record.taskKey}"
            isEnabled = !record.busy
        }
        mainActions.addView(
            moreOptionsButton,
            LayoutParams(dp(64), dp(44)).apply { marginStart = dp(5) }
        )
        // While record.busy is true, the button reads "处理中" and is disabled; otherwise its title
        // depends on allowLedger.
        mainActions.addView(
            context.customerCardAction(
                label = if (record.busy) "处理中" else deliveryCollectionActionTitle(allowLedger),
                primary = true,
                widthDp = 88,
                click = complete
            ).apply {
                tag = "collection.complete.${record.taskKey}"
                isEnabled = !record.busy
            },
            LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dp(8) }
        )
        val cardContent = LinearLayout(context).apply { orientation = VERTICAL }
        cardContent.addView(mainActions, LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        val optionsPanel = LinearLayout(context).apply {
            orientation = VERTICAL
            tag = "collection.options.${record.taskKey}"
            // The panel starts visible only when the caller reports it was expanded before.
            visibility = if (initiallyExpanded) VISIBLE else GONE
        }
        optionsPanel.addView(
            collectionCardDashedLine(context, "#E8D3B1"),
            LayoutParams(MATCH_PARENT, dp(1))
        )
        val optionActions = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        // The revise action is offered only for records with revisionSupported; takeIf yields null
        // otherwise, and the button is then disabled like any missing callback.
        listOf(
            Triple("修改送货", R.drawable.ic_customer_edit, revise.takeIf { record.revisionSupported }),
            Triple("收取押金", R.drawable.ic_receivable_badge_plus, addDeposit),
            Triple("押金抵扣", R.drawable.ic_receivable_wallet_cards, deductDeposit),
            Triple("展示收款", R.drawable.ic_receivable_qr_code, displayPayment)
        ).forEach { (title, iconRes, action) ->
            optionActions.addView(
                ReceivableCardActionButton(
                    context = context,
                    title = title,
                    icon = iconRes,
                    size = 14,
                    font = 11f
                ).apply {
                    tag = "collection.option.$title.${record.taskKey}"
                    minimumHeight = dp(36)
                    // A button is enabled only when the record is not busy and its action exists;
                    // disabled buttons are drawn at 45% opacity. The safe call keeps a click on a
                    // null action a no-op.
                    isEnabled = !record.busy && action != null
                    alpha = if (isEnabled) 1f else 0.45f
                    setOnClickListener { action?.invoke() }
                },
                LayoutParams(0, dp(36), 1f)
            )
        }
        optionsPanel.addView(optionActions, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        cardContent.addView(
            optionsPanel,
            LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(4) }
        )
        // This resolves through the taskKey tag to the same button added to mainActions above.
        val optionsButton = mainActions.findViewWithTag<ReceivableCardActionButton>(
            "collection.more.${record.taskKey}"
        )
        // A fresh variable is created on each bind from initiallyExpanded, so the toggle state
        // survives a rebind only if the caller stores the value reported by onExpansionChanged.
        var expanded = initiallyExpanded
        fun updateOptionsButton() {
            optionsButton.update(
                title = if (expanded) "收起" else "更多",
                resource = if (expanded) R.drawable.ic_receivable_chevron_up else R.drawable.ic_receivable_layout_grid,
                ink = "#72889B"
            )
            optionsButton.contentDescription = if (expanded) "收起更多操作" else "更多操作"
        }
        // Called once up front so the title and icon match the starting state; for example,
        // initiallyExpanded = true shows "收起" with the chevron-up icon.
        updateOptionsButton()
        // Each click flips the flag, shows or hides the panel, refreshes the button, reports the
        // new state and then relayouts the card, because the card's height changes.
        optionsButton.setOnClickListener {
            expanded = !expanded
            optionsPanel.visibility = if (expanded) VISIBLE else GONE
            updateOptionsButton()
            onExpansionChanged(expanded)
            requestLayout()
        }

        var cardBody: View = cardContent
        // When a difference exists, a dashed divider is added first. The content is then nested
        // inside CollectionDifferenceView, and that view becomes the single body child.
        if (record.difference.hasContent) {
            addView(
                collectionCardDashedLine(context, "#E8D3B1").apply { tag = "collection.difference.divider" },
                LayoutParams(MATCH_PARENT, dp(1)).apply { topMargin = dp(6) }
            )
            // The difference view wraps the card content instead of being added beside it.
            cardBody = CollectionDifferenceView(context, record.difference, true, cardContent)
        }
        addView(cardBody, LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(5) })
    }

    /**
     * Shared text factory; includeFontPadding is off so the fixed 18dp and 28dp row heights hold
     * the text without extra top and bottom padding.
     */
    private fun label(text: String, size: Float, color: String) = TextView(context).apply {
        this.text = text
        textSize = size
        setTextColor(Color.parseColor(color))
        includeFontPadding = false
    }

    /**
     * The stroke is optional and always 1dp wide when present.
     */
    private fun surface(color: String, radius: Int, stroke: String? = null) = GradientDrawable().apply {
        setColor(Color.parseColor(color))
        cornerRadius = dp(radius).toFloat()
        stroke?.let { setStroke(dp(1), Color.parseColor(it)) }
    }

    /**
     * Rounds to the nearest pixel; for example, 14dp at density 2.625 gives 36.75 + 0.5 = 37.25,
     * which truncates to 37.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()
}
