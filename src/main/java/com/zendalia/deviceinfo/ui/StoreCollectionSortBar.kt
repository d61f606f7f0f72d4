/*
 * Builds a horizontal bar with a label and two tappable choices, time and amount, and keeps which
 * one is active and in which direction. A tap goes through select, which updates the shared state,
 * repaints the choices through render and then calls onChanged. The owner reacts by calling sorted
 * or sortedPayments, and both read the same amountSelected and ascending fields, so the list order
 * follows the latest tap.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.StorePendingCollectionData
import com.zendalia.deviceinfo.data.StorePurchaseEmptyBoxReleaseWorkItem
import java.math.BigDecimal
import java.time.Instant

/** Sort bar that switches store collection lists between time and amount order. */
class StoreCollectionSortBar(
    context: Context,
    private val amountTitleRes: Int,
    private val namespace: String,
    private val onChanged: () -> Unit,
) : LinearLayout(context) {
    /**
     * Index 0 is the time choice and index 1 the amount choice; render and the click handlers rely
     * on this order.
     */
    private val choices = mutableListOf<TextView>()
    /**
     * The bar starts on time, descending.
     */
    private var amountSelected = false
    private var ascending = false

    /**
     * Uses the default amount title and the namespace "store.collection", so the view tags become
     * "store.collection.sort", "store.collection.sort.time" and "store.collection.sort.amount".
     */
    constructor(context: Context, onChanged: () -> Unit) :
        this(context, R.string.store_collection_sort_amount, "store.collection", onChanged)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        tag = "$namespace.sort"
        background = BusinessVisualStyle.createSurface(context, R.color.card_background, 5, R.color.delivery_card_border)
        setPadding(context.dp(8), context.dp(4), context.dp(8), context.dp(4))

        addView(customerText(context, context.getString(R.string.customer_sort_title), 12f).apply {
            setTextColor(context.getColor(R.color.secondary_text))
            setPadding(0, 0, context.dp(8), 0)
        })
        // A 1dp divider is added only before the second choice. Both choices get weight 1 at a
        // 44dp height, so they split the remaining width evenly.
        listOf(R.string.store_collection_sort_time, amountTitleRes).forEachIndexed { index, titleRes ->
            if (index > 0) {
                addView(View(context).apply {
                    setBackgroundColor(context.getColor(R.color.page_section_divider))
                    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LayoutParams(context.dp(1), context.dp(18)).apply {
                    marginStart = context.dp(4)
                    marginEnd = context.dp(4)
                })
            }
            addView(customerAction(context, context.getString(titleRes)) {
                select(amount = index == 1)
            }.apply {
                this.tag = "$namespace.sort.${if (index == 1) "amount" else "time"}"
                textSize = 12f
                includeFontPadding = false
                isSingleLine = true
                setPadding(context.dp(2), 0, context.dp(2), 0)
                // Views are appended in loop order, so their position in choices matches the index
                // used by render.
                choices += this
            }, LayoutParams(0, context.dp(44), 1f))
        }
        // Paints the starting state before any tap happens.
        render()
    }

    private fun select(amount: Boolean) {
        // Tapping the active choice flips the direction, and switching choices resets it to
        // descending. For example, time descending, then a tap on time gives time ascending, and a
        // tap on amount gives amount descending.
        ascending = if (amountSelected == amount) !ascending else false
        amountSelected = amount
        render()
        // Runs after render, so the owner sees the new state when it re-sorts.
        onChanged()
    }

    fun sorted(items: List<StorePendingCollectionData>): List<StorePendingCollectionData> {
        val comparator: Comparator<StorePendingCollectionData> =
            if (amountSelected) compareBy { it.paymentAmount }
            else compareBy { it.createdAtEpochMillis }
        // Descending order uses the reversed comparator. sortedWith is stable, so items with equal
        // keys keep their input order in both directions.
        return items.sortedWith(if (ascending) comparator else comparator.reversed())
    }

    fun sortedPayments(items: List<StorePurchaseEmptyBoxReleaseWorkItem>): List<StorePurchaseEmptyBoxReleaseWorkItem> {
        // Each item is paired with its input index and its key. The time key is epoch millis from
        // Instant.parse, and a createdAt that fails to parse gives a null key.
        return items.mapIndexed { index, item ->
            val value = if (amountSelected) item.prepaymentAmount
            else runCatching { BigDecimal(Instant.parse(item.createdAt).toEpochMilli()) }.getOrNull()
            Triple(index, item, value)
        }.sortedWith(Comparator { left, right ->
            // Missing values go last; ties keep the original order.
            when {
                // Null keys sort last in both directions, and ties fall back to the input index.
                // For example, keys [null, 5, 3] descending give 5, 3, null.
                left.third == null && right.third == null -> left.first.compareTo(right.first)
                left.third == null -> 1
                right.third == null -> -1
                left.third!!.compareTo(right.third!!) == 0 -> left.first.compareTo(right.first)
                ascending -> left.third!!.compareTo(right.third!!)
                else -> right.third!!.compareTo(left.third!!)
            }
        }).map { it.second }
    }

    private fun render() {
        choices.forEachIndexed { index, view ->
            val selected = amountSelected == (index == 1)
            val title = context.getString(if (index == 1) amountTitleRes else R.string.store_collection_sort_time)
            view.text = if (selected) context.getString(
                R.string.store_collection_sort_selected,
                title,
                if (ascending) "↑" else "↓",
            ) else title
            view.isSelected = selected
            view.setTextColor(context.getColor(if (selected) R.color.accent else R.color.primary_text))
            view.setTypeface(Typeface.create(view.typeface, if (selected) Typeface.BOLD else Typeface.NORMAL))
            val base = BusinessVisualStyle.createClickableSurface(
                context,
                if (selected) R.color.delivery_remark_info_background else R.color.card_background,
                4,
            )
            // The selected choice gets a second layer: a 2dp accent underline at the bottom, inset
            // 4dp on each side.
            view.background = if (selected) {
                LayerDrawable(arrayOf(
                    base,
                    BusinessVisualStyle.createSurface(context, R.color.accent, 1),
                )).apply {
                    setLayerGravity(1, Gravity.BOTTOM or Gravity.FILL_HORIZONTAL)
                    setLayerHeight(1, context.dp(2))
                    setLayerInset(1, context.dp(4), 0, context.dp(4), 0)
                }
            } else base
            // Screen readers hear the direction in words instead of the arrow glyph shown on
            // screen.
            view.contentDescription = if (selected) "$title，${context.getString(
                if (ascending) R.string.customer_sort_direction_ascending
                else R.string.customer_sort_direction_descending,
            )}" else title
        }
    }
}
