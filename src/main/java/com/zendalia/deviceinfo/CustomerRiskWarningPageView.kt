/*
 * Builds a full-height page that first shows a radar progress state while risk customers are
 * looked up, then swaps in a scrolling result card. Both states sit stacked in one FrameLayout,
 * and showSearching and showResult flip their visibility so only one is on screen at a time, with
 * updateProgress driving the radar in between. The result's title and explanation block depend on
 * whether the lookup failed. All sizes go through dp so the layout scales with screen density.
 */
package com.zendalia.deviceinfo

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class CustomerRiskWarningPageView(context: Context) : LinearLayout(context) {

    /**
     * Text and tint colours shared by the labels and icon rows built below.
     */
    private val ink = Color.rgb(20, 44, 72)
    private val muted = Color.rgb(98, 118, 142)
    private val blue = Color.rgb(36, 107, 234)
    private val host = FrameLayout(context)
    private val lookup: LinearLayout
    private val result: ScrollView
    private val radar: RecoveryRadarView
    private val resultTitle: TextView
    private val resultCopy: TextView
    private val explanation: LinearLayout

    init {
        radar = RecoveryRadarView(context).apply {
            caption = "查找中"
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        lookup = LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(18), dp(30), dp(18), dp(64))
            addView(radar, LayoutParams(dp(242), dp(242)))
            addView(label("正在查找风险客户", 19, ink, true).apply {
                gravity = Gravity.CENTER
                tag = "risk.searching"
            }, LayoutParams(-1, -2).apply { topMargin = dp(20) })
            addView(label("正在核对当前店铺的客户数据", 13, muted, false).apply {
                gravity = Gravity.CENTER
            }, LayoutParams(-1, -2).apply { topMargin = dp(9) })
        }
        resultTitle = label("暂未生成预警名单", 22, ink, true).apply { tag = "risk.title" }
        resultCopy = label("", 15, muted, false).apply {
            tag = "risk.message"
            // Adds dp(6) of extra space between message lines, while the multiplier of 1 leaves
            // the base line height unchanged.
            setLineSpacing(dp(6).toFloat(), 1f)
        }
        explanation = LinearLayout(context).apply {
            orientation = VERTICAL
            // Thin divider whose dp(1) height never rounds to zero: at density 0.75, 0.75 + 0.5
            // truncates to 1 px.
            addView(View(context).apply {
                setBackgroundColor(Color.rgb(220, 230, 241))
            }, LayoutParams(-1, dp(1)).apply { bottomMargin = dp(24) })
            addView(iconRow("为什么没有显示客户？", R.drawable.ic_message_info, 14, ink))
            addView(label("可能是当前没有需要预警的客户，也可能是现有业务记录不足。您可以继续正常经营，稍后再来查看。", 13, muted, false).apply {
                setLineSpacing(dp(5).toFloat(), 1f)
            }, LayoutParams(-1, -2).apply { topMargin = dp(12) })
        }
        result = ScrollView(context).apply {
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            addView(LinearLayout(context).apply {
                orientation = VERTICAL
                setPadding(dp(24), dp(28), dp(24), dp(36))
                tag = "risk.flat-content"
                addView(iconRow("当前店铺", R.drawable.ic_store, 12, muted))
                addView(ImageView(context).apply {
                    setImageResource(R.drawable.ic_customer_risk_empty)
                    imageTintList = ColorStateList.valueOf(blue)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LayoutParams(dp(43), dp(48)).apply {
                    topMargin = dp(31)
                    bottomMargin = dp(18)
                })
                addView(resultTitle)
                addView(resultCopy, LayoutParams(-1, -2).apply { topMargin = dp(18) })
                addView(explanation, LayoutParams(-1, -2).apply { topMargin = dp(27) })
            }, FrameLayout.LayoutParams(-1, -2))
        }
        orientation = VERTICAL
        setBackgroundColor(Color.rgb(245, 248, 253))
        host.addView(lookup, FrameLayout.LayoutParams(-1, -1))
        host.addView(result, FrameLayout.LayoutParams(-1, -1))
        // Height 0 with weight 1 makes the host take all the vertical space this page has.
        addView(host, LayoutParams(-1, 0, 1f))
        showSearching()
    }

    fun showSearching() {
        lookup.visibility = VISIBLE
        result.visibility = GONE
        updateProgress(0f)
    }

    fun updateProgress(fraction: Float) {
        // Capped below 1 so the radar never reaches a full fraction: 1.2 becomes 0.99 and -0.1
        // becomes 0.
        radar.fraction = fraction.coerceIn(0f, 0.99f)
    }

    fun showResult(message: String, failed: Boolean) {
        lookup.visibility = GONE
        result.visibility = VISIBLE
        resultTitle.text = if (failed) "智能预警加载失败" else "暂未生成预警名单"
        resultCopy.text = message
        // The explanation of an empty list only fits a successful lookup, so it is hidden on
        // failure.
        explanation.visibility = if (failed) GONE else VISIBLE
        // Start values are reset before animating, so each call fades in from transparent and
        // slides up dp(9) over 320 ms, even if an earlier animation ran.
        result.alpha = 0f
        result.translationY = dp(9).toFloat()
        result.animate().alpha(1f).translationY(0f).setDuration(320).start()
        // Gives screen readers the chosen title followed by the message in one announcement.
        announceForAccessibility("${resultTitle.text}。$message")
    }

    private fun label(value: String, size: Int, color: Int, medium: Boolean = false): TextView =
        TextView(context).apply {
            text = value
            textSize = size.toFloat()
            setTextColor(color)
            if (medium) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }

    private fun iconRow(value: String, icon: Int, size: Int, color: Int): LinearLayout =
        LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(context).apply {
                setImageResource(icon)
                imageTintList = ColorStateList.valueOf(color)
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LayoutParams(dp(16), dp(16)).apply { marginEnd = dp(7) })
            // Width 0 with weight 1 lets the text take whatever row width remains after the icon
            // and its margin.
            addView(label(value, size, color), LayoutParams(0, -2, 1f))
        }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: dp(7) at density 1.5 gives 10.5 +
     * 0.5 = 11.0, so 11 px rather than 10.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density + .5f).toInt()
}
