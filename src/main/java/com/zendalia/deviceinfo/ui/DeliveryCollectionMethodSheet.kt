/*
 * A bottom sheet of choices about money: how a delivery or store collection was received (the
 * configured receipt options in menu order, plus recording it to the ledger when allowed), which
 * store fund pays a store transfer, which payment display to show, or a titled list of action
 * choices with facts and a note (the delivery cancellation panel). Every form shows the same way:
 * a title, a summary line, optional facts and note, and one tappable row per choice; a tap closes
 * the sheet and then hands the choice on. Combined collection opens the split sheet first.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zendalia.deviceinfo.R
import java.math.BigDecimal

class DeliveryCollectionMethodSheet(context: Context) : Dialog(context) {
    /**
     * One row of showActionChoices: its key, title, icon, ink and fill colours (#RRGGBB), an
     * optional badge drawn on the icon, and what a tap does.
     */
    class ActionChoice(
        val key: String,
        val title: String,
        val iconRes: Int,
        val color: String,
        val background: String,
        val badge: String?,
        val onClick: () -> Unit,
    )

    private val titleView = text(20f, R.color.primary_text, bold = true)
    private val summaryView = text(14f, R.color.secondary_text)
    private val factsView = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val noteView = text(13f, R.color.secondary_text)
    private val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val sheetView = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(10), dp(20), dp(18))
        isClickable = true
        background = BusinessVisualStyle.createBottomSheetBackground(context, 22)
        addView(View(context).apply {
            background = BusinessVisualStyle.createSurface(context, R.color.dialog_secondary_border, 2)
        }, LinearLayout.LayoutParams(dp(42), dp(4)).apply { gravity = Gravity.CENTER_HORIZONTAL })
        addView(titleView, full(14))
        addView(summaryView, full(4))
        addView(factsView, full(8))
        addView(noteView, full(8))
        addView(ScrollView(context).apply { addView(rows) }, full(12))
        addView(
            DialogVisualStyle.createActionButton(context, R.string.action_cancel, R.color.accent, false) { dismiss() },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)).apply { topMargin = dp(16) },
        )
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(FrameLayout(context).apply {
            setBackgroundColor(Color.argb(92, 16, 42, 67))
            setOnClickListener { dismiss() }
            addView(sheetView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        })
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
    }

    /**
     * A delivery collection: the receipt options (or cash, WeChat and Alipay when none are
     * configured) in menu order, then the ledger when the user may record one.
     */
    fun showSheet(
        card: DeliveryCollectionCard,
        canRecordLedger: Boolean,
        menuOrder: List<String> = emptyList(),
        receiptOptions: List<DeliveryReceiptOption> = emptyList(),
        onConfirmed: (DeliveryCollectionChoice) -> Unit,
    ) {
        val options = receiptOptions.ifEmpty {
            com.zendalia.deviceinfo.ui.receiptOptions(listOf(DeliveryCollectionMethod.CASH, DeliveryCollectionMethod.WECHAT, DeliveryCollectionMethod.ALIPAY))
        }
        showCollection(card, ordered(options, menuOrder), canRecordLedger, onConfirmed)
    }

    /**
     * A store collection: the store's receipt options in its menu order; recording to the ledger
     * is offered when showsRecordOrder is set.
     */
    fun showStoreSheet(
        card: DeliveryCollectionCard,
        anchorView: Window?,
        showsRecordOrder: Boolean,
        paymentMethodOrder: List<String>,
        receiptOptions: List<DeliveryReceiptOption>,
        onSelect: (DeliveryCollectionChoice) -> Unit,
    ) {
        showCollection(card, ordered(receiptOptions, paymentMethodOrder), showsRecordOrder, onSelect)
    }

    // Which store fund pays a transfer to the customer; the fund used last time is marked.
    fun showStoreTransfer(
        customerName: String,
        amount: BigDecimal,
        host: Window,
        preselectedFund: String?,
        onFund: (String) -> Unit,
    ) {
        bindHeader(
            context.getString(R.string.store_pending_payment_transfer_fund_title),
            "$customerName · ¥${amount.stripTrailingZeros().toPlainString()}",
        )
        PurchasePrepaymentMethod.entries.forEach { method ->
            val label = context.getString(method.labelRes)
            addRow(if (method.value == preselectedFund) "✓ $label" else label, null) { onFund(method.value) }
        }
        present()
    }

    // Which of the configured payment displays to show for a collection; answers with its key.
    fun showDisplayChoices(
        card: DeliveryCollectionCard,
        options: List<DeliveryReceiptOption>,
        onSelected: (String) -> Unit,
    ) {
        bindHeader(context.getString(R.string.delivery_payment_method), collectionSummary(card))
        options.forEach { option -> addRow(option.label, null) { onSelected(option.key) } }
        present()
    }

    fun showActionChoices(
        title: String,
        summary: String,
        facts: List<Pair<String, String>>,
        note: String,
        choices: List<ActionChoice>,
    ) {
        bindHeader(title, summary)
        facts.forEach { (label, value) ->
            factsView.addView(LinearLayout(context).apply {
                addView(text(13f, R.color.secondary_text).apply { text = label }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(text(13f, R.color.primary_text, bold = true).apply { text = value })
            }, full(2))
        }
        factsView.visibility = if (facts.isEmpty()) View.GONE else View.VISIBLE
        noteView.text = note
        noteView.visibility = if (note.isBlank()) View.GONE else View.VISIBLE
        choices.forEach { choice -> addRow(choice.title, choice) { choice.onClick() } }
        present()
    }

    private fun showCollection(
        card: DeliveryCollectionCard,
        options: List<DeliveryReceiptOption>,
        ledgerAllowed: Boolean,
        onChoice: (DeliveryCollectionChoice) -> Unit,
    ) {
        bindHeader(context.getString(R.string.delivery_payment_method), collectionSummary(card))
        // Combined collection splits the amount between two of the other offered channels, so it
        // is offered only when at least two of them are there; the split sheet hands on the parts.
        val combinable = options.filter {
            it.method != DeliveryCollectionMethod.COMBINED && it.method != DeliveryCollectionMethod.LEDGER && it.key != "OTHER"
        }
        options.forEach { option ->
            if (option.method == DeliveryCollectionMethod.COMBINED) {
                if (combinable.size >= 2) addRow(option.label, null) {
                    DeliveryCombinedCollectionSheet(context).showSheet(card, receiptOptions = combinable, onSelected = onChoice)
                }
            } else {
                addRow(option.label, null) { onChoice(DeliveryCollectionChoice(option.method, paymentMethodKey = option.paymentMethodKey)) }
            }
        }
        if (ledgerAllowed) {
            addRow(DeliveryCollectionMethod.LEDGER.label, null) { onChoice(DeliveryCollectionChoice(DeliveryCollectionMethod.LEDGER)) }
        }
        present()
    }

    // Options listed in the menu order come first, in that order; the rest keep their own order.
    private fun ordered(options: List<DeliveryReceiptOption>, order: List<String>): List<DeliveryReceiptOption> =
        options.sortedBy { option -> order.indexOf(option.key).takeIf { it >= 0 } ?: Int.MAX_VALUE }

    private fun collectionSummary(card: DeliveryCollectionCard): String =
        "${card.customerName} · ${card.amountLabel} ${card.amountText}"

    private fun bindHeader(title: String, summary: String) {
        if (isShowing) dismiss()
        titleView.text = title
        summaryView.text = summary
        summaryView.visibility = if (summary.isBlank()) View.GONE else View.VISIBLE
        factsView.removeAllViews()
        factsView.visibility = View.GONE
        noteView.visibility = View.GONE
        rows.removeAllViews()
    }

    private fun addRow(label: String, choice: ActionChoice?, onClick: () -> Unit) {
        rows.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(14), dp(12), dp(14), dp(12))
            minimumHeight = dp(52)
            background = BusinessVisualStyle.createClickableSurface(context, R.color.card_background, 12)
            contentDescription = label
            if (choice != null) {
                addView(FrameLayout(context).apply {
                    background = BusinessVisualStyle.createSurface(context, R.color.card_background, 10).apply {
                        setColor(Color.parseColor(choice.background))
                    }
                    addView(ImageView(context).apply {
                        setImageResource(choice.iconRes)
                        setColorFilter(Color.parseColor(choice.color))
                    }, FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
                    choice.badge?.let { badge ->
                        addView(text(10f, R.color.card_background, bold = true).apply {
                            text = badge
                            setTextColor(Color.parseColor(choice.color))
                        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.BOTTOM))
                    }
                }, LinearLayout.LayoutParams(dp(36), dp(36)).apply { marginEnd = dp(12) })
            }
            addView(text(15f, R.color.primary_text, bold = true).apply { text = label })
            setOnClickListener {
                dismiss()
                onClick()
            }
        }, full(if (rows.childCount == 0) 0 else 8))
    }

    private fun present() {
        super.show()
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    private fun text(size: Float, colorRes: Int, bold: Boolean = false) = TextView(context).apply {
        textSize = size
        setTextColor(context.getColor(colorRes))
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    private fun full(topMarginDp: Int) =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(topMarginDp) }
}
