/*
 * Grades a recorded completion point against the customer's saved coordinate and returns one of
 * four location statuses, and shows that grade in the location card of the delivery and purchase
 * forms: at the customer, off it by some metres, with no customer coordinate yet, or without a
 * usable fix. The card's header toggles a detail block; its action offers to set or change the
 * customer's coordinate, to locate again, or to open the location settings when something blocks
 * the fix. The owner supplies the fix through refreshFrom or refresh and wires the callbacks; the
 * card only shows state and reports taps.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.DeliveryCompletionLocationProvider
import com.zendalia.deviceinfo.data.network.DeliveryCompletionLocation
import com.zendalia.deviceinfo.data.network.DeliveryLocationIssue
import java.time.Instant
import kotlin.math.roundToInt

internal fun deliveryLocationStatus(
    customer: DeliveryCustomerCoordinate?,
    point: DeliveryCompletionLocation?
): DeliveryLocationStatus = when {
    // A missing completion point wins over a missing customer coordinate.
    point == null -> DeliveryLocationStatus.UNAVAILABLE
    customer == null -> DeliveryLocationStatus.MISSING
    // A distance of up to 50.0 from distanceTo, including exactly 50.0, counts as correct.
    customer.distanceTo(point) <= 50.0 -> {
        DeliveryLocationStatus.CORRECT
    }
    else -> DeliveryLocationStatus.OFFSET
}

internal class DeliveryLocationReview(context: Context) : LinearLayout(context) {
    var onExpand: () -> Unit = {}
    var onResize: () -> Unit = {}
    var onUpdate: () -> Unit = {}
    var onRetry: () -> Unit = {}
    var onSettings: () -> Unit = {}

    // The customer's saved coordinate, null while the customer has none.
    var customer: DeliveryCustomerCoordinate? = null
        private set

    var isExpanded = false
        set(value) {
            if (field == value) return
            field = value
            render()
            onResize()
        }

    // An expanded card keeps its details in view when its form opens; the form then leaves its
    // keyboard drawer closed.
    val prefersDetailsOnOpen: Boolean
        get() = isExpanded

    private var point: DeliveryCompletionLocation? = null
    private var issue: DeliveryLocationIssue? = null
    private var message: String? = null
    private var locked = false
    private var saving = false

    private val title = TextView(context).apply {
        textSize = 14f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(context.getColor(R.color.primary_text))
    }
    private val chevron = TextView(context).apply {
        textSize = 13f
        setTextColor(context.getColor(R.color.secondary_text))
    }
    private val detail = TextView(context).apply {
        textSize = 12f
        setTextColor(context.getColor(R.color.secondary_text))
        setLineSpacing(context.dp(2).toFloat(), 1f)
    }
    private val action = TextView(context).apply {
        textSize = 13f
        gravity = Gravity.CENTER
        minHeight = context.dp(36)
        setPadding(context.dp(12), 0, context.dp(12), 0)
        setTextColor(context.getColor(R.color.accent))
        tag = "delivery.location.action"
    }

    init {
        orientation = VERTICAL
        tag = "delivery.location.review"
        setPadding(context.dp(12), context.dp(10), context.dp(12), context.dp(10))
        background = BusinessVisualStyle.createSurface(context, R.color.card_background, 6, R.color.delivery_card_border)
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(chevron)
            setOnClickListener {
                onExpand()
                isExpanded = !isExpanded
            }
        })
        addView(detail, matchWidthWrapHeightParams().withTopMargin(context.dp(6)))
        addView(action, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = context.dp(6)
            gravity = Gravity.END
        })
        render()
    }

    fun bind(customer: DeliveryCustomerCoordinate?) {
        this.customer = customer
        point = null
        issue = null
        message = null
        saving = false
        render()
    }

    fun refreshFrom(locator: DeliveryCompletionLocationProvider) {
        val now = Instant.now()
        point = locator.display(now)
        issue = if (point == null) locator.issue else null
        render()
    }

    fun refresh(position: DeliveryCompletionLocation?) {
        point = position
        issue = if (position == null) DeliveryLocationIssue.TEMPORARILY_UNAVAILABLE else null
        render()
    }

    fun setLocked(value: Boolean) {
        if (locked == value) return
        locked = value
        render()
    }

    fun setSaving(value: Boolean) {
        saving = value
        if (value) message = null
        render()
    }

    fun failed(text: String) {
        message = text
        saving = false
        render()
        onResize()
    }

    fun saved(coordinate: DeliveryCustomerCoordinate) {
        customer = coordinate
        saving = false
        message = "已更新客户定位。"
        render()
    }

    private fun render() {
        val current = point
        val status = deliveryLocationStatus(customer, current)
        val distance = current?.let { fix -> customer?.distanceTo(fix)?.roundToInt() }
        title.text = when (status) {
            DeliveryLocationStatus.CORRECT -> "已在客户位置附近"
            DeliveryLocationStatus.OFFSET -> "距客户定位约 ${distance ?: 0} 米"
            DeliveryLocationStatus.MISSING -> "客户尚未设置定位"
            DeliveryLocationStatus.UNAVAILABLE -> "定位暂不可用"
        }
        title.setTextColor(
            context.getColor(
                if (status == DeliveryLocationStatus.CORRECT) R.color.primary_text else R.color.delivery_completion_warning,
            ),
        )
        chevron.text = if (isExpanded) "收起" else "详情"
        detail.text = buildList {
            message?.let(::add)
            if (status == DeliveryLocationStatus.UNAVAILABLE) {
                add((issue ?: DeliveryLocationIssue.TEMPORARILY_UNAVAILABLE).guidance)
            }
            if (isExpanded && current != null) {
                add("当前定位精度约 ${current.accuracyMeters.roundToInt()} 米")
            }
            if (isExpanded && customer == null) add("记账后可将当前位置设为客户定位。")
        }.joinToString("\n")
        detail.visibility = if (detail.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        val (label, handler) = when {
            saving -> "保存中…" to null
            status == DeliveryLocationStatus.UNAVAILABLE && issue?.needsSettings == true -> "去设置" to onSettings
            status == DeliveryLocationStatus.UNAVAILABLE -> "重新定位" to onRetry
            status == DeliveryLocationStatus.MISSING -> "设为客户定位" to onUpdate
            status == DeliveryLocationStatus.OFFSET -> "更新客户定位" to onUpdate
            else -> null to null
        }
        action.text = label.orEmpty()
        action.visibility = if (label == null) View.GONE else View.VISIBLE
        action.isEnabled = handler != null && !locked
        action.alpha = if (action.isEnabled) 1f else 0.45f
        action.setOnClickListener { if (!locked && !saving) handler?.invoke() }
    }
}
