/*
 * A vertical view that turns the pages held by a CustomerHistoryPager into a stack of history
 * cards, with a footer showing the loaded count, a load-more or retry button and an optional extra
 * query link. Attaching to a window hands render to the pager through show, and detaching calls
 * hide. Each render appends only pages not yet drawn and starts over when the pager's revision
 * changes. Records pick their card type by kind. With completedCards, deliveries use
 * CompletedDeliveryRecordItem, with times shown in the Asia/Shanghai zone.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.toData
import com.zendalia.deviceinfo.toCompletedDeliveryRecord
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal class ManagedCustomerHistoryContent(
    context: Context,
    private val pager: CustomerHistoryPager,
    private val onVisibility: (Boolean) -> Unit = {},
    private val completedCards: Boolean = false,
    private val moreQuery: (() -> Unit)? = null
) : LinearLayout(context) {
    private val cards = LinearLayout(context).apply { orientation = VERTICAL }
    private val count = text("", 11f, R.color.secondary_text)
    private val more = text("", 13f).apply {
        tag = "customer-flat-load-more"
        setOnClickListener { pager.next() }
    }
    private val query = text(context.getString(R.string.customer_flat_more_query), 13f).apply {
        tag = "customer-flat-more-query"
        setOnClickListener { moreQuery?.invoke() }
        // Without a moreQuery callback the link stays hidden, and the footer also leaves out both
        // the link and its divider.
        visibility = if (moreQuery == null) GONE else VISIBLE
    }
    private val empty = text("", 14f, R.color.secondary_text)
    private val builder = DeliveryCustomerHistoryCardBuilder(context, {
        LinearLayout(context).apply {
            orientation = VERTICAL
            background = BusinessVisualStyle.createSurface(context, R.color.card_background, 8, R.color.delivery_card_border)
        }
    })
    // Starts at -1, so the first render takes the reset branch unless the pager itself reports -1.
    private var revision = -1
    // Number of pager pages already turned into views, so each page is added only once.
    private var rendered = 0

    init {
        orientation = VERTICAL
        setPadding(dp(context, 18), dp(context, 14), dp(context, 18), dp(context, 8))
        addView(cards, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(empty, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        val footer = LinearLayout(context).apply {
            gravity = Gravity.CENTER
            addView(count)
            addView(more, LayoutParams(LayoutParams.WRAP_CONTENT, dp(context, 44)).apply { marginStart = dp(context, 14) })
            if (moreQuery != null) {
                addView(View(context).apply { setBackgroundColor(context.getColor(R.color.page_section_divider)) }, LayoutParams(dp(context, 1), dp(context, 12)).apply { marginStart = dp(context, 10); marginEnd = dp(context, 10) })
                addView(query, LayoutParams(LayoutParams.WRAP_CONTENT, dp(context, 44)))
            }
        }
        addView(footer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // render is handed to the pager as its callback; hide on detach is the matching step.
        pager.show { render() }
    }

    override fun onDetachedFromWindow() {
        pager.hide()
        super.onDetachedFromWindow()
    }

    internal fun render() {
        // A new revision clears all cards and resets rendered. For example, with 3 pages drawn and
        // a changed revision, drop(0) redraws all 3 pages.
        if (revision != pager.revision) {
            cards.removeAllViews()
            rendered = 0
            revision = pager.revision
        }
        // With rendered at 2 and 3 pages loaded, only the third page's views are appended below
        // the existing ones.
        pager.pages.drop(rendered).forEach { page ->
            page.records.forEach { primary ->
                val card = when (primary.kind) {
                    "QUICK_COLLECTION" -> CustomerQuickCollectionRecordView(context, requireNotNull(primary.quickCollection))
                    "PURCHASE" -> ManagedPurchaseHistoryCard(context, requireNotNull(primary.purchase), onVisibility)
                    else -> {
                        // Any kind other than quick collection or purchase must carry a delivery;
                        // requireNotNull throws IllegalArgumentException otherwise.
                        val history = requireNotNull(primary.delivery).let { it.toData(it.task.storeId) }
                        if (completedCards) CompletedDeliveryRecordItem(context).apply {
                            // The label shows month-day and time, using settledAt and falling back
                            // to deliveredAt; a null result throws.
                            bind(history.toCompletedDeliveryRecord().copy(completedAt = DateTimeFormatter.ofPattern("MM-dd HH:mm").format(requireNotNull(history.result).let { it.settledAt ?: it.deliveredAt }.atZone(ZoneId.of("Asia/Shanghai")))), expanded = true, useParentBackground = true)
                        } else {
                            builder.create(history)
                        }
                    }
                }
                cards.addView(card, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(context, 10) })
            }
            page.delivery.forEach { delivery ->
                if (completedCards) {
                    cards.addView(text(requireNotNull(delivery.result).let { it.settledAt ?: it.deliveredAt }.atZone(ZoneId.of("Asia/Shanghai")).toLocalDate().toString(), 12f, R.color.secondary_text).apply {
                        gravity = Gravity.START
                        minimumHeight = dp(context, 28)
                    })
                }
                val card = if (completedCards) CompletedDeliveryRecordItem(context).apply {
                    bind(delivery.toCompletedDeliveryRecord().copy(completedAt = DateTimeFormatter.ofPattern("HH:mm").format(requireNotNull(delivery.result).let { it.settledAt ?: it.deliveredAt }.atZone(ZoneId.of("Asia/Shanghai")))), expanded = true, useParentBackground = true)
                } else {
                    builder.create(delivery)
                }
                cards.addView(card, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(context, 10) })
            }
            page.purchaseActivities.forEach { purchase ->
                cards.addView(ManagedPurchaseHistoryCard(context, purchase, onVisibility), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    bottomMargin = dp(context, 10)
                })
            }
        }
        // Recorded after appending, so the next render skips every page drawn here.
        rendered = pager.pages.size
        // When totalCount is null the loaded count stands in as the total, for example 20 of 20.
        count.text = context.getString(R.string.customer_flat_loaded_count, pager.loadedCount, pager.totalCount ?: pager.loadedCount.toLong())
        count.isVisible = pager.initialized
        // The empty message appears only once the pager is initialized and has loaded nothing.
        empty.isVisible = pager.initialized && pager.loadedCount == 0
        empty.setText(R.string.customer_flat_history_empty)
        // Order decides the label: loading first, then retry on failure or lost access, then load
        // more before the first load or while pages remain, otherwise all loaded. A pager that is
        // both failed and loading shows loading.
        more.setText(
            when {
                pager.loading -> R.string.customer_flat_loading
                pager.failed || !pager.available -> R.string.customer_flat_retry
                !pager.initialized || pager.hasMore -> R.string.customer_flat_load_more
                else -> R.string.customer_flat_all_loaded
            },
        )
        // Enabled only when not loading, access is available, and there is a retry, a first load
        // or a next page to fetch. When access is missing the label reads retry but the button
        // stays disabled.
        more.isEnabled = !pager.loading && pager.available && (pager.failed || !pager.initialized || pager.hasMore)
        more.setTextColor(context.getColor(if (more.isEnabled) R.color.accent else R.color.secondary_text))
        // Unavailable access is exposed as a content description on the whole view; otherwise the
        // description is cleared.
        contentDescription = if (pager.available) null else context.getString(R.string.customer_access_denied)
    }

    // Shared factory for footer and label texts: centered, focusable, at least 44dp tall and
    // accent-coloured unless another colour is given.
    private fun text(value: String, size: Float, colorRes: Int = R.color.accent) = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(context.getColor(colorRes))
        gravity = Gravity.CENTER
        minimumHeight = dp(context, 44)
        isFocusable = true
    }
}
