/*
 * Shows a scrolling list of a customer's past purchase receipts. Each receipt appears as its local
 * creation time followed by a tappable receipt item. Tapping an item opens one shared detail
 * sheet, which is created on first use and dismissed when the page leaves the window. An empty
 * history shows a placeholder card instead. When only part of the history is loaded, the list ends
 * with a note giving the loaded and total counts.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.CustomerPurchaseHistoryData
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@android.annotation.SuppressLint("ViewConstructor")
internal class PurchaseCustomerHistoryPageView(
    context: Context,
    history: CustomerPurchaseHistoryData,
    onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit
) : ScrollView(context) {
    /**
     * Kept as a Lazy delegate, not a by-lazy property, so onDetachedFromWindow can call
     * isInitialized without creating the sheet.
     */
    private val receiptDetailsDelegate = lazy {
        PurchaseCompletedReceiptDetailSheet(context, onBottomSafeAreaVisibilityChanged)
    }
    private val receiptDetails: PurchaseCompletedReceiptDetailSheet
        get() = receiptDetailsDelegate.value

    init {
        isFillViewport = true
        clipToPadding = false
        // Because clipToPadding is false, content scrolls through the 20 dp bottom padding instead
        // of being cut off at its edge.
        setPadding(context.dp(8), 0, context.dp(8), context.dp(20))
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            if (history.items.isEmpty()) {
                addView(
                    TextView(context).apply {
                        setText(R.string.purchase_customer_history_empty)
                        textSize = 15f
                        gravity = Gravity.CENTER
                        setTextColor(context.getColor(R.color.secondary_text))
                        background = BusinessVisualStyle.createSurface(
                            context,
                            R.color.card_background,
                            4,
                            R.color.delivery_card_border
                        )
                    },
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        context.dp(120)
                    )
                )
            }
            // Each receipt adds two children in order: a timestamp label, then the receipt item
            // with a 12 dp gap below it.
            history.items.forEach { receipt ->
                addView(
                    TextView(context).apply {
                        // Formats createdAt in the device's default zone when the page is built,
                        // so the time shown follows the zone set at that moment.
                        text = receipt.createdAt
                            .atZone(ZoneId.systemDefault())
                            .format(HISTORY_TIME_FORMATTER)
                        textSize = 14f
                        setTextColor(context.getColor(R.color.secondary_text))
                        setPadding(context.dp(6), context.dp(4), 0, context.dp(6))
                    }
                )
                addView(
                    PurchaseCompletedReceiptItem(context).apply {
                        bind(receipt) { receiptDetails.showSheet(it) }
                    },
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { bottomMargin = context.dp(12) }
                )
            }
            // The footer appears only when totalCount is larger than items.size, for example with
            // 20 loaded out of 57.
            if (history.totalCount > history.items.size) {
                addView(
                    TextView(context).apply {
                        text = "已加载 ${history.items.size} 条，共 ${history.totalCount} 条"
                        textSize = 13f
                        gravity = Gravity.CENTER
                        setTextColor(context.getColor(R.color.secondary_text))
                        setPadding(0, context.dp(8), 0, context.dp(8))
                    }
                )
            }
        }
        addView(content, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ))
    }

    override fun onDetachedFromWindow() {
        // Closes any open sheet so it does not outlive the page, and skips the call when the sheet
        // was never opened so none is built just to be dismissed.
        if (receiptDetailsDelegate.isInitialized()) receiptDetails.dismiss()
        super.onDetachedFromWindow()
    }

    companion object {
        /**
         * The pattern leaves month and day unpadded and writes the hour as two digits on a 24-hour
         * clock.
         */
        private val HISTORY_TIME_FORMATTER = DateTimeFormatter.ofPattern(
            "yyyy\u5e74M\u6708d\u65e5 HH:mm"
        )
    }
}
