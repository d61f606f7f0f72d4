/*
 * A labelled form field that shows a customer's delivery or purchase order position and lets the
 * user pick a new one in a CustomerDeliveryOrderSheet. The position comes from the
 * loadDeliveryOrder callback, which runs on attach when refreshOnAttach is set, on
 * refreshPosition, or when the sheet opens. render builds the text from a pending change first,
 * then the loaded position, else a not-loaded message. A choice in the sheet is only stored in
 * change for the caller to read and apply. setGroupChanged locks the field and drops any pending
 * change.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.CustomerDeliveryOrderChange
import com.zendalia.deviceinfo.data.network.CustomerDeliveryOrderInfo

/**
 * A null loadDeliveryOrder makes the field read-only, because select and setEditing both require a
 * loader.
 */
internal class CustomerDeliveryOrderField(
    context: Context,
    private val customerName: String,
    initialPosition: Int?,
    private val loadDeliveryOrder: (((Result<CustomerDeliveryOrderInfo>) -> Unit) -> Unit)?,
    private val safeAreaChanged: (Boolean) -> Unit,
    initialChange: CustomerDeliveryOrderChange? = null,
    private val detailStyle: Boolean = false,
    private val refreshOnAttach: Boolean = false,
    private val purchase: Boolean = false
) : LinearLayout(context) {
    /**
     * Built from CustomerEditData, this leaves detailStyle and refreshOnAttach false.
     */
    constructor(
        context: Context,
        original: CustomerEditData,
        safeAreaChanged: (Boolean) -> Unit
    ) : this(
        context,
        original.customerName,
        original.deliveryOrder,
        original.loadDeliveryOrder,
        safeAreaChanged,
        original.deliveryOrderChange,
        purchase = original.isPurchaseCustomer
    )

    private val value = TextView(context).apply {
        textSize = 16.toFloat()
        minimumHeight = context.dp(48)
    }
    /**
     * Holds the last requested edit state so setGroupChanged can apply it again with the new group
     * flag.
     */
    private var editing = false
    private var groupChanged = false

    private var position: Int? = initialPosition
    private var groupName: String? = null
    /**
     * Kept so a second tap cannot stack another sheet and so detaching can dismiss it.
     */
    private var popup: CustomerDeliveryOrderSheet? = null
    /**
     * Null means no reorder is pending.
     */
    var change: CustomerDeliveryOrderChange? = initialChange
        private set

    init {
        orientation = VERTICAL
        setPadding(0, context.dp(8), 0, context.dp(8))
        val label = TextView(context).apply {
            textSize = 13.toFloat()
            setText(
                if (purchase) {
                    R.string.customer_purchase_order_label
                } else {
                    R.string.customer_delivery_order_label
                }
            )
        }
        addView(label)
        addView(value, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        if (detailStyle) {
            minimumHeight = context.dp(97)
            setPadding(0, context.dp(13), 0, context.dp(13))
            label.setTypeface(label.typeface, Typeface.BOLD)
            label.setTextColor(context.getColor(R.color.delivery_control_navy))
            (value.layoutParams as LayoutParams).topMargin = context.dp(7)
            value.textSize = 15F
            value.gravity = Gravity.CENTER_VERTICAL
            value.minimumHeight = context.dp(48)
            value.setPadding(context.dp(12), 0, context.dp(12), 0)
        }
        render()
        value.setOnClickListener { select() }
    }

    fun setEditing(enabled: Boolean) {
        editing = enabled
        // Enabled only while editing, with a loader present and the group unchanged.
        value.isEnabled = enabled && loadDeliveryOrder != null && !groupChanged
        value.isClickable = value.isEnabled
        value.isFocusable = value.isEnabled
        if (detailStyle) {
            value.background = createCustomerEditInputBackground(context, value.isEnabled)
        }
        value.paintFlags = if (value.isEnabled) {
            value.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        } else {
            value.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
        }
        value.setTextColor(context.getColor(if (value.isEnabled) R.color.accent else R.color.secondary_text))
    }

    fun setGroupChanged(changed: Boolean) {
        groupChanged = changed
        // A pending target position is discarded when the group changes.
        change = null
        popup?.dismiss()
        setEditing(editing)
        render()
    }

    fun handleConflict() {
        // The sheet is reopened only for a view that is still attached.
        if (!isAttachedToWindow) return
        select()
    }

    fun refreshPosition() {
        // Results arriving after detach are dropped, and a failure becomes null through getOrNull,
        // which shows the not-loaded text.
        loadDeliveryOrder?.invoke { result -> if (isAttachedToWindow) updatePosition(result.getOrNull()) }
    }

    private fun select() {
        if (groupChanged) return
        val load = loadDeliveryOrder ?: return
        if (popup?.isShowing == true) return
        // Set by the sheet's load callback, so a commit must follow a successful load, or
        // requireNotNull throws.
        var current: CustomerDeliveryOrderInfo? = null
        popup = CustomerDeliveryOrderSheet(context, safeAreaChanged, purchase).also {
            it.open(
                customerName,
                change?.targetPosition,
                { callback ->
                    load { result ->
                        result.onSuccess {
                            current = it
                            updatePosition(it)
                        }
                        callback(result)
                    }
                },
                { requested, callback ->
                    val loaded = requireNotNull(current)
                    // With a loaded position of 3, a request for 3 clears change and a request for
                    // 5 keeps it, so render shows 5.
                    change = requested.takeIf { requested.targetPosition != loaded.position }
                    render()
                    // The sheet gets the loaded info with the target position swapped in, even
                    // though nothing is saved here.
                    callback(Result.success(loaded.copy(position = requested.targetPosition)))
                }
            )
        }
    }

    private fun updatePosition(value: CustomerDeliveryOrderInfo?) {
        position = value?.position
        groupName = value?.let {
            // A null groupId shows the ungrouped label instead of a group name.
            if (it.groupId == null) {
                context.getString(R.string.customer_category_ungrouped)
            } else {
                it.groupName
            }
        }
        render()
    }

    private fun render() {
        if (groupChanged) {
            this.value.setText(R.string.customer_edit_group_save_before_order)
            return
        }
        // A pending change takes precedence over the last loaded position.
        val value = change?.targetPosition ?: position
        val text = value?.let {
            // Only detail-style delivery fields add the group name, and they fall back to the
            // plain position text while groupName is still unknown.
            if (detailStyle && !purchase) {
                groupName?.let { group ->
                    context.getString(
                        R.string.customer_delivery_detail_group_order_position,
                        group,
                        it
                    )
                }
                    ?: context.getString(R.string.customer_delivery_order_position, it)
            } else {
                context.getString(R.string.customer_delivery_order_position, it)
            }
        } ?: context.getString(R.string.customer_delivery_order_not_loaded)
        this.value.text = text
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (refreshOnAttach) refreshPosition()
    }

    override fun onDetachedFromWindow() {
        // The sheet is dismissed before the view leaves the window, so it does not outlive the
        // field.
        popup?.dismiss()
        super.onDetachedFromWindow()
    }
}
