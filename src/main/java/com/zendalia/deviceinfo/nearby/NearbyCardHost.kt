/*
 * Wraps each customer card in a vertical row that carries a hidden "nearby" badge, keeps the rows
 * by key, and later reorders them inside the LinearLayout they were placed in. A render calls
 * begin(), then wrap() for each card, whose returned row the caller attaches. ready() then
 * discovers that layout and the first row's index, and apply() moves rows into the requested order
 * and shows the badge on one key. supplement() adds a single row outside the wrapped set, which
 * appears only while it is the nearby key, and nearFront() is polled to detect when scrolling has
 * settled.
 */
package com.zendalia.deviceinfo.nearby

import android.content.Context
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.ui.PurchasePendingCustomerItem

/** Keeps nearby status separate from the shared customer card view. */
class NearbyCardHost(private val context: Context) {
    /**
     * Child 0 of each row is the badge and child 1 is the wrapped card, an order updateMovement
     * relies on.
     */
    private data class Row(val container: LinearLayout, val badge: TextView)
    private val base = linkedMapOf<String, Row>()
    /**
     * Holds at most one row outside base, and apply shows it only while its key is the nearby key.
     */
    private var extra: Pair<String, Row>? = null
    private var container: LinearLayout? = null
    /**
     * Holds the index in container of the first base row, and apply places visible rows
     * consecutively from here.
     */
    private var start = 0
    private var previous = emptyList<String>()
    private var badgeKey: String? = null
    /**
     * begin does not clear lastTop and scrolledAt, so the scroll-stability timer carries across
     * renders.
     */
    private var lastTop: Int? = null
    private var scrolledAt = 0L

    /**
     * Resets per-render state, and the next successful ready() recomputes start.
     */
    fun begin() {
        base.clear()
        extra = null
        container = null
        previous = emptyList()
        badgeKey = null
    }

    /**
     * The caller attaches the returned row, not the card. The card must have no parent, because
     * addView throws otherwise.
     */
    fun wrap(key: String, card: View): View {
        val row = card.makeRow()
        base[key] = row
        row.container.tag = "pending.task.$key"
        return row.container
    }

    /**
     * The first call that finds the first base row attached takes its parent as container and
     * records its position and the key order. An apply with that same order and no badge then
     * changes nothing.
     */
    fun ready(): Boolean {
        if (container != null) return true
        val row = base.values.firstOrNull() ?: return false
        // If the real container is missing while first card exists, stop before adding/removing anything.
        val parent = row.container.parent as? LinearLayout ?: return false
        container = parent
        start = parent.indexOfChild(row.container)
        previous = base.keys.toList()
        return true
    }

    fun remove(key: String) {
        // Looks the row up in base first, then in extra when its key matches.
        val row = base.remove(key) ?: extra?.takeIf { it.first == key }?.second
        (row?.container?.parent as? ViewGroup)?.removeView(row?.container)
        if (extra?.first == key) extra = null
        if (badgeKey == key) badgeKey = null
        // Dropping the key keeps previous comparable with the visible list the next apply
        // computes.
        previous = previous.filter { it != key }
    }

    fun loaded(key: String) = base.containsKey(key) || extra?.first == key

    fun supplement(key: String, card: View) {
        // The old extra row is detached before being replaced, and the new row stays unattached
        // until apply shows it.
        extra?.let { (it.second.container.parent as? ViewGroup)?.removeView(it.second.container) }
        extra = key to card.makeRow()
        previous = previous.filter { it != key }
    }

    /** Returns true after movement stops for at least 1.2 seconds and the first card is about to show. */
    fun nearFront(): Boolean {
        if (!ready()) return false
        val location = IntArray(2)
        // Each poll records the first row's screen top and restarts the timer when it moved. The
        // first call always sees a change from null and returns false.
        base.values.firstOrNull()?.container?.getLocationOnScreen(location) ?: return false
        if (lastTop != location[1]) {
            lastTop = location[1]
            scrolledAt = SystemClock.elapsedRealtime()
        }
        // With density 2.0 the threshold is -240 px, so a top at -200 qualifies and one at -300
        // does not.
        return SystemClock.elapsedRealtime() - scrolledAt >= 1_200 &&
            location[1] >= -(120 * context.resources.displayMetrics.density).toInt()
    }

    /** Tells each card whether the tasks directly above and below it have NORMAL priority. */
    fun updateMovement(tasks: List<NearbyTask>) {
        // The first and last tasks get false for their missing neighbour, because getOrNull
        // returns null.
        tasks.forEachIndexed { index, task ->
            val row = base[task.taskKey] ?: extra?.takeIf { it.first == task.taskKey }?.second
            (row?.container?.getChildAt(1) as? PurchasePendingCustomerItem)?.updateMovement(
                tasks.getOrNull(index - 1)?.priority == "NORMAL",
                tasks.getOrNull(index + 1)?.priority == "NORMAL"
            )
        }
    }

    fun apply(order: List<String>, nearby: String?) {
        if (!ready()) return
        val layout = container ?: return
        // The extra row is eligible only while it is the nearby key. Base rows keep the given
        // order, and keys without a row are dropped.
        val visible = order.filter { base.containsKey(it) || (it == nearby && extra?.first == it) }
        // Nothing moves when both the order and the badge key match the last applied state.
        if (visible == previous && nearby == badgeKey) return
        extra?.first?.takeIf { it !in visible }?.let {
            (extra?.second?.container?.parent as? ViewGroup)?.removeView(extra?.second?.container)
        }
        visible.forEachIndexed { index, key ->
            val row = base[key] ?: extra?.takeIf { it.first == key }?.second ?: return@forEachIndexed
            row.badge.visibility = if (key == nearby) View.VISIBLE else View.GONE
            // Rows go at consecutive positions from start: with start 2 and visible [b, a], b goes
            // to 2 and a to 3.
            val wanted = start + index
            if (layout.indexOfChild(row.container) != wanted) {
                (row.container.parent as? ViewGroup)?.removeView(row.container)
                row.container.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = (8 * context.resources.displayMetrics.density).toInt() }
                // Clamping appends the row when earlier removals have left fewer children than the
                // target index.
                layout.addView(row.container, wanted.coerceAtMost(layout.childCount))
            }
        }
        // Badges of rows left out of visible are hidden too, since the loop above only touches
        // visible rows.
        base.forEach { (key, row) -> if (key != nearby) row.badge.visibility = View.GONE }
        extra?.let { if (it.first != nearby) it.second.badge.visibility = View.GONE }
        previous = visible
        badgeKey = nearby
    }

    private fun View.makeRow(): Row {
        val badge = TextView(this@NearbyCardHost.context).apply {
            text = "附近"
            textSize = 12f
            setTextColor(context.getColor(R.color.accent))
            visibility = View.GONE
            contentDescription = "附近客户"
        }
        val row = LinearLayout(this@NearbyCardHost.context).apply {
            orientation = LinearLayout.VERTICAL
            addView(badge)
            addView(this@makeRow, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        }
        return Row(row, badge)
    }
}
