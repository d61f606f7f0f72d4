/*
 * Builds a scrolling page for one business day's store customer records: a summary card, three
 * filter tabs and a list of record cards. The constructor lays out the fixed summary and tabs
 * once. The caller then calls render each time the payload, filter, loading flag or error changes,
 * and the body is rebuilt from scratch on every call while the scroll position is kept. Tab taps,
 * retry and load-more are not handled here; they are passed back through the select, retry and
 * more callbacks.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.StoreTodayCustomersPayload

import java.math.BigDecimal

class StoreTodayCustomersPageView(
    context: Context,
    private val select: (String) -> Unit,
    private val retry: () -> Unit,
    private val more: () -> Unit,
) : LinearLayout(context) {
    private val visuals = BusinessHistoryVisuals(context)
    private val summary = visuals.card()
    private val tabs = visuals.row()
    private val summaryTitle = visuals.text("", 16f, bold = true)
    private val summaryCounts = visuals.text("", 14f, color = R.color.accent)
    /**
     * Maps each filter kind to its tab button and the 2dp underline under it, so render can
     * recolour both by key.
     */
    private val tabViews = mutableMapOf<String, Pair<TextView, View>>()
    private val body = visuals.column()
    /**
     * isFillViewport lets a short body, such as the empty message, still stretch to the full
     * visible height.
     */
    private val scroll = ScrollView(context).apply {
        isFillViewport = true
        addView(body, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    init {
        orientation = VERTICAL
        setBackgroundColor(context.getColor(R.color.delivery_page_background))
        setPadding(visuals.dp(10), visuals.dp(10), visuals.dp(10), 0)
        summary.tag = "todayCustomers.summary"
        summary.addView(summaryTitle, visuals.full())
        summary.addView(summaryCounts, visuals.full(6))
        summary.addView(
            visuals.text(context.getString(R.string.today_customers_hint), 12f, color = R.color.secondary_text),
            visuals.full(6),
        )
        // The two summary lines stay hidden until render receives a payload, while the hint line
        // below them is always shown.
        summaryTitle.visibility = GONE
        summaryCounts.visibility = GONE
        tabs.tag = "todayCustomers.tabs"
        // These kind strings are what select receives and what render compares with its kind
        // argument, so the caller must use the same values.
        listOf("ALL" to R.string.today_customers_all, "DELIVERY" to R.string.today_customers_delivery, "PURCHASE" to R.string.today_customers_purchase).forEach { (kind, label) ->
            val button = visuals.action(context.getString(label)) { select(kind) }.apply { tag = "todayCustomers.filter.$kind" }
            val indicator = View(context)
            tabViews[kind] = button to indicator
            val item = visuals.column().apply {
                addView(button, visuals.full())
                addView(indicator, LayoutParams(LayoutParams.MATCH_PARENT, visuals.dp(2)))
            }
            tabs.addView(item, visuals.weight())
        }
        addView(summary, visuals.full())
        addView(tabs, visuals.full(8))
        body.setPadding(0, 0, 0, visuals.dp(18))
        // Zero height with weight 1 gives the scroll area all the vertical space left under the
        // summary and tabs.
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    fun render(data: StoreTodayCustomersPayload?, kind: String, loading: Boolean, error: String?, resetScroll: Boolean = false) {
        // Read before the body is cleared and refilled; resetScroll forces a return to the top.
        val savedScrollY = if (resetScroll) 0 else scroll.scrollY
        // A null payload gives a null string, and updateSummary then hides this line.
        updateSummary(summaryTitle, data?.let { context.getString(R.string.today_customers_summary, it.businessDate, it.customerCount) })
        updateSummary(summaryCounts, data?.let { context.getString(R.string.today_customers_counts, it.deliveryCount, it.purchaseCount) })
        // Only the tab whose key equals kind is highlighted; an unrecognised kind leaves all three
        // unselected.
        tabViews.forEach { (key, pair) ->
            pair.first.isSelected = kind == key
            pair.first.setTextColor(context.getColor(if (pair.first.isSelected) R.color.accent else R.color.secondary_text))
            pair.second.setBackgroundColor(context.getColor(if (pair.first.isSelected) R.color.accent else R.color.delivery_card_border))
        }
        body.removeAllViews()
        if (loading) body.addView(visuals.text(context.getString(R.string.today_customers_loading), 13f, color = R.color.secondary_text), visuals.full(12))
        // On error, a stale-data notice appears only if earlier records are still present,
        // followed by the message and a retry button; those records are still listed below.
        error?.let {
            if (data?.records?.isNotEmpty() == true) {
                body.addView(visuals.text(context.getString(R.string.today_customers_stale), 13f, color = R.color.message_warning), visuals.full(10))
            }
            body.addView(visuals.text(it, 13f, color = R.color.message_warning), visuals.full(8))
            body.addView(visuals.action(context.getString(R.string.today_customers_retry), retry), visuals.full())
        }
        data?.records?.forEach { record ->
            val delivery = record.kind == "DELIVERY"
            val card = visuals.card()
            val header = visuals.row()
            header.addView(visuals.text(record.customerName, 16f, bold = true), visuals.weight())
            header.addView(
                visuals.text(
                    header.context.getString(if (delivery) R.string.today_customers_delivery else R.string.today_customers_purchase),
                    12f,
                    bold = true,
                    color = if (delivery) R.color.store_balance_shipment_accent else R.color.store_balance_income_accent,
                ),
            )
            card.addView(header, visuals.full())
            card.addView(visuals.text(card.context.getString(R.string.today_customers_operator, record.operatorName, historyTime(record.completedAt, data.businessTimezone, data.businessDate)), 12f, color = R.color.secondary_text), visuals.full(7))
            // amount is parsed as a decimal string and trailing zeros are stripped, so "12.50"
            // shows as "12.5" and "10.00" as "10"; a non-numeric amount throws
            // NumberFormatException.
            card.addView(visuals.text(card.context.getString(if (delivery) R.string.today_customers_delivery_values else R.string.today_customers_purchase_values, record.boxes, record.emptyBoxes, BigDecimal(record.amount).stripTrailingZeros().toPlainString())), visuals.full(9))
            body.addView(card, visuals.full(10))
        }
        // The empty message appears only for a loaded, error-free, empty list; a null payload
        // shows nothing in the body.
        if (data?.records?.isEmpty() == true && !loading && error == null) {
            body.addView(visuals.text(context.getString(R.string.today_customers_empty), color = R.color.secondary_text), visuals.full(24))
        }
        // Load-more is offered only when a non-empty cursor exists and no load or error is
        // showing, so it cannot be tapped again during a fetch.
        if (data?.nextCursor?.isNotEmpty() == true && !loading && error == null) {
            body.addView(visuals.action(context.getString(R.string.today_customers_more), more), visuals.full(10))
        }
        // Restore the previous scroll position once the new content is laid out.
        scroll.post { scroll.scrollTo(0, savedScrollY) }
    }

    /**
     * Text is set only when it differs, which avoids needless relayout. Visibility follows null
     * rather than emptiness, so "" leaves a blank but visible line.
     */
    private fun updateSummary(label: TextView, value: String?) {
        val text = value.orEmpty()
        if (label.text.toString() != text) label.text = text
        label.visibility = if (value == null) GONE else VISIBLE
    }
}
