/*
 * Shows a customer's history for a chosen date range, with from and until pickers, a query button
 * and a scrolling list of records. Building the view lays out the header and then calls reload.
 * reload checks the range, closes any earlier pager and mounts new ManagedCustomerHistoryContent
 * backed by a fresh CustomerHistoryPager. Picking a date only updates from or to and its label,
 * and nothing is fetched again until the query button calls reload. The owner should call close
 * when discarding the view so that the active pager is released.
 */
package com.zendalia.deviceinfo.ui

import android.app.DatePickerDialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.CustomerRepository
import com.zendalia.deviceinfo.data.historyPage
import java.time.LocalDate
import java.time.ZoneId

class ManagedCustomerHistoryQueryView(
  context: Context,
  private val repository: CustomerRepository,
  private val customerId: String,
  private val type: String = "DELIVERY",
  private val completedCards: Boolean = false,
) : LinearLayout(context) {
  /**
   * Today is taken in the Asia/Shanghai zone, so the default range follows that calendar date
   * whatever the device's zone is.
   */
  private var to = LocalDate.now(ZoneId.of("Asia/Shanghai"))
  // The default range covers the last 30 days, today included.
  private var from = to.minusDays(29)
  private val records = FrameLayout(context)
  private val scroll = ScrollView(context).apply { addView(records); isFillViewport = true }
  private val error = TextView(context).apply { textSize = 12f; setTextColor(context.getColor(R.color.action_stop)); visibility = View.GONE }
  /**
   * start and end must be declared after from and to, because dateButton reads those fields for
   * its first label and initializers run in order.
   */
  private val start = dateButton(true)
  private val end = dateButton(false)
  /**
   * Holds the pager behind the list now shown, and is replaced on each reload that passes the
   * range check.
   */
  private var pager: CustomerHistoryPager? = null

  init {
    orientation = VERTICAL
    setBackgroundColor(context.getColor(R.color.delivery_page_background))
    addView(
      LinearLayout(context).apply {
        orientation = VERTICAL
        setPadding(context.dp(18), context.dp(17), context.dp(18), context.dp(14))
        addView(
          LinearLayout(context).apply {
            addView(field(R.string.customer_flat_from, start), LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(TextView(context).apply { setText(R.string.customer_flat_until); gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL; setPadding(context.dp(8), 0, context.dp(8), context.dp(12)) }, LayoutParams(LayoutParams.WRAP_CONTENT, context.dp(68)))
            addView(field(R.string.customer_flat_to, end), LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
          },
        )
        addView(
          TextView(context).apply { setText(R.string.customer_flat_query); textSize = 14f; gravity = Gravity.CENTER; background = BusinessVisualStyle.createSurface(context, R.color.accent, 7); setTextColor(context.getColor(R.color.card_background)); tag = "customer-flat-date-query"; setOnClickListener { reload() } },
          LayoutParams(context.dp(92), context.dp(42)).apply { gravity = Gravity.END; topMargin = context.dp(12) },
        )
        addView(error)
      },
      LayoutParams(-1, -2),
    )
    // A height of 0 with weight 1 gives the scroll view all the height left below the header.
    addView(scroll, LayoutParams(-1, 0, 1f))
    reload()
  }

  private fun reload() {
    // When from is later than to, only the error is shown, and the previous pager and records stay
    // in place.
    if (from.isAfter(to)) {
      error.setText(R.string.customer_flat_invalid_range)
      error.visibility = View.VISIBLE
      return
    }
    error.visibility = View.GONE
    // The old pager is closed before the new one is built, so only one pager is ever active.
    pager?.close()
    // LocalDate.toString gives ISO yyyy-MM-dd text for both bounds.
    val lower = from.toString()
    val upper = to.toString()
    // Each page asks for 10 records within the bounds, and the flag after the bounds is true only
    // for the PURCHASE type.
    val next = CustomerHistoryPager(customerId, type) { cursor, refresh -> repository.historyPage(customerId, type, cursor, refresh, 10, lower, upper, type == "PURCHASE", true) }
    pager = next
    records.removeAllViews()
    records.addView(ManagedCustomerHistoryContent(context, next, completedCards = completedCards), FrameLayout.LayoutParams(-1, -2))
    scroll.scrollTo(0, 0)
  }

  private fun dateButton(first: Boolean) = TextView(context).apply {
    // DatePickerDialog months are zero-based, so the month is lowered by one when the dialog opens
    // and raised by one when a pick is read back, and a pick changes only the matching bound and
    // its label.
    text = (if (first) from else to).toString(); textSize = 14f; gravity = Gravity.CENTER_VERTICAL; setTextColor(context.getColor(R.color.primary_text)); background = createCustomerEditInputBackground(context, true); setPadding(context.dp(9), 0, context.dp(9), 0); minimumHeight = context.dp(44); tag = if (first) "customer-flat-history-from" else "customer-flat-history-to"; setOnClickListener { val initial = if (first) from else to; DatePickerDialog(context, { _, y, m, d -> LocalDate.of(y, m + 1, d).also { if (first) from = it else to = it }.let { text = it.toString() } }, initial.year, initial.monthValue - 1, initial.dayOfMonth).showWithOutsideInputKeyboardDismissal() }
  }

  private fun field(title: Int, view: TextView) = LinearLayout(context).apply { orientation = VERTICAL; addView(TextView(context).apply { setText(title); textSize = 12f; setTextColor(context.getColor(R.color.secondary_text)) }); addView(view, LayoutParams(-1, context.dp(44)).apply { topMargin = context.dp(7) }) }

  /**
   * A second call does nothing more, because pager is cleared.
   */
  fun close() { pager?.close(); pager = null }
}
