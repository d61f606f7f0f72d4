/*
 * Shows a profile/history tab bar while a customer's details load. The profile tab shows loading
 * text, or failure text that retries on tap. The history tab shows a CustomerHistoryPageView.
 * Every tab switch or failure change goes through render(), which rebuilds the single child of the
 * host frame.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zendalia.deviceinfo.R

/** 客户详情首屏资料异步加载期间显示的基础信息/历史页骨架。 */
class CustomerDetailLoadingPageView(
    context: Context,
    private val pager: CustomerHistoryPager,
    startOnHistory: Boolean,
    private val onVisibility: (Boolean) -> Unit,
    private val retry: () -> Unit
) : LinearLayout(context) {
    private var historyVisible = startOnHistory
    private var failed = false
    private val host = FrameLayout(context)
    /**
     * Lazy, so the history page is built only the first time its tab is shown and is then reused
     * by later renders.
     */
    private val history by lazy { CustomerHistoryPageView(context, pager, onVisibility) }

    init {
        orientation = VERTICAL
        addView(
            SlidingSelectionBar(
                context = context,
                options = listOf(
                    SlidingSelectionOption(false, context.getString(R.string.delivery_customer_detail_tab_profile)),
                    SlidingSelectionOption(
                        true,
                        context.getString(
                            if (pager.type == "DELIVERY") {
                                // Any pager type other than "DELIVERY" gets the purchase history
                                // label.
                                R.string.delivery_customer_detail_tab_history
                            } else {
                                R.string.purchase_customer_detail_tab_history
                            }
                        )
                    )
                ),
                initialSelection = startOnHistory,
                onSelectionChanged = { isHistory ->
                    historyVisible = isHistory
                    render()
                }
            ),
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                dp(context, 48)
            )
        )
        // Weight 1 with zero height lets the host fill the space left below the 48dp tab bar.
        addView(host, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        // Called after the host is attached so the starting tab's content is shown at once.
        render()
    }

    fun setFailed(value: Boolean) {
        failed = value
        // While history is shown the status text is not on screen, so it is not rebuilt here; the
        // new flag takes effect the next time the profile tab is selected.
        if (!historyVisible) render()
    }

    fun isHistoryVisible(): Boolean = historyVisible

    private fun render() {
        // Clearing first detaches the reused history view, because a view can have only one
        // parent.
        host.removeAllViews()
        host.addView(if (historyVisible) history else customerText(
            context,
            if (failed) "资料加载失败，点击重试" else "资料加载中…"
        ).apply {
            gravity = Gravity.CENTER
            // Taps only retry in the failed state; while loading they do nothing.
            setOnClickListener { if (failed) retry() }
        }, android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT
        ))
    }
}
