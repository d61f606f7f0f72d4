/*
 * Scrolling history page of one customer, fed by a CustomerHistoryPager. Deliveries, collection
 * records and purchase activities are drawn by ManagedCustomerHistoryContent, with its loaded
 * count and load-more footer; purchase receipts of the loaded pages follow as receipt items whose
 * tap opens the shared receipt detail sheet. The pager reads only while the page is attached.
 */
package com.zendalia.deviceinfo.ui

import android.annotation.SuppressLint
import android.content.Context
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import com.zendalia.deviceinfo.R

@SuppressLint("ViewConstructor")
internal class CustomerHistoryPageView(
    context: Context,
    private val pager: CustomerHistoryPager,
    onVisibility: (Boolean) -> Unit
) : ScrollView(context) {
    private val receipts = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val receiptDetailsDelegate = lazy { PurchaseCompletedReceiptDetailSheet(context, onVisibility) }
    private var drawnReceipts = -1 to 0

    init {
        isFillViewport = true
        clipToPadding = false
        tag = "customer-history-page"
        setBackgroundColor(context.getColor(R.color.delivery_page_background))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(receipts, LinearLayout.LayoutParams(-1, -2).apply {
                marginStart = dp(context, 18)
                marginEnd = dp(context, 18)
                topMargin = dp(context, 14)
            })
            addView(ManagedCustomerHistoryContent(context, pager, onVisibility), LinearLayout.LayoutParams(-1, -2))
        }, FrameLayout.LayoutParams(-1, -2))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        pager.observeSummary(this) { renderReceipts() }
    }

    override fun onDetachedFromWindow() {
        pager.removeSummaryObserver(this)
        if (receiptDetailsDelegate.isInitialized()) receiptDetailsDelegate.value.dismiss()
        super.onDetachedFromWindow()
    }

    private fun renderReceipts() {
        val key = pager.revision to pager.pages.size
        if (key == drawnReceipts) return
        drawnReceipts = key
        receipts.removeAllViews()
        pager.pages.flatMap { it.purchase }.forEach { receipt ->
            receipts.addView(PurchaseCompletedReceiptItem(context).apply {
                bind(receipt) { receiptDetailsDelegate.value.showSheet(it) }
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(context, 10) })
        }
    }
}
