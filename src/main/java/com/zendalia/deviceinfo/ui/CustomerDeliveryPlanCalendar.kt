/*
 * Month calendar of the next-delivery plan panel. It opens on the month of the selected date,
 * with Monday-first weekday headings, arrows to the previous and next month, the selected day
 * filled with the accent colour and today outlined. When editable, a tap on today or a later day
 * selects it and reports it; earlier days and a read-only calendar ignore taps.
 */
package com.zendalia.deviceinfo.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/**
 * Holds two pieces of state: selected, the picked day, and month, the month on screen. Each arrow
 * tap or day tap rebuilds the whole grid through render. The arrows move month without touching
 * selected.
 */
@SuppressLint("ViewConstructor")
internal class CustomerDeliveryPlanCalendar(
    context: Context,
    private var selected: LocalDate,
    private val editable: Boolean,
    private val onPick: (LocalDate) -> Unit
) : LinearLayout(context) {
    /**
     * Today is fixed once, in the Asia/Shanghai zone, when the calendar is built. A calendar left
     * open past midnight keeps using the earlier day.
     */
    private val today = LocalDate.now(ZoneId.of("Asia/Shanghai"))
    /**
     * Month navigation has no bound. Months before today's month can be shown, and none of their
     * days can be picked.
     */
    private var month = YearMonth.from(selected)
    private val title = customerText(context, "", 15f, bold = true).apply { gravity = Gravity.CENTER }
    /**
     * With seven columns, GridLayout wraps every seven children. The weekday headings fill the
     * first row, then come the leading blanks, then the days.
     */
    private val grid = GridLayout(context).apply { columnCount = 7 }

    init {
        orientation = VERTICAL
        tag = "customer-plan-calendar"
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(arrow("‹", "customer-plan-calendar-previous") { month = month.minusMonths(1); render() })
            addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(arrow("›", "customer-plan-calendar-next") { month = month.plusMonths(1); render() })
        })
        addView(grid, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(context, 6) })
        render()
    }

    private fun render() {
        title.text = "${month.year}年${month.monthValue}月"
        grid.removeAllViews()
        // The headings line up with the day columns only if this array has seven entries in
        // Monday-first order.
        context.resources.getStringArray(R.array.customer_flat_calendar_weekdays).forEach { name ->
            grid.addView(cell(name).apply { setTextColor(context.getColor(R.color.secondary_text)) }, cellParams())
        }
        // Monday is column 0, so the first day is preceded by dayOfWeek - 1 empty cells.
        repeat(month.atDay(1).dayOfWeek.value - 1) { grid.addView(View(context), cellParams()) }
        (1..month.lengthOfMonth()).forEach { dayOfMonth ->
            val date = month.atDay(dayOfMonth)
            // Today itself is pickable, because only dates strictly before today are excluded. In
            // a read-only calendar no day is pickable.
            val pickable = editable && !date.isBefore(today)
            grid.addView(cell(dayOfMonth.toString()).apply {
                tag = "customer-plan-calendar-day-$date"
                val isSelected = date == selected
                setTextColor(context.getColor(
                    when {
                        isSelected -> R.color.card_background
                        // Past days are greyed in both modes. Future days in a read-only calendar
                        // keep the normal text colour. Being selected overrides both.
                        !pickable && date.isBefore(today) -> R.color.secondary_text
                        else -> R.color.primary_text
                    }
                ))
                // When the selected day is today, the filled selected circle wins over the today
                // outline.
                background = when {
                    isSelected -> BusinessVisualStyle.createSurface(context, R.color.accent, 18)
                    date == today -> BusinessVisualStyle.createSurface(context, R.color.card_background, 18, R.color.accent)
                    else -> null
                }
                // The grid is redrawn before onPick runs, so the listener sees the new selection
                // already drawn.
                if (pickable) setOnClickListener {
                    selected = date
                    render()
                    onPick(date)
                }
                isEnabled = pickable
            }, cellParams())
        }
    }

    private fun cell(value: String): TextView = customerText(context, value, 14f).apply {
        gravity = Gravity.CENTER
        minimumHeight = dp(context, 36)
    }

    /**
     * Width 0 with column weight 1 gives seven equal columns, with a fixed 36dp height. Each cell
     * gets its own new params object.
     */
    private fun cellParams() = GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f)).apply {
        width = 0
        height = dp(context, 36)
    }

    /**
     * An arrow is a customerAction without its surface, at least 44dp wide as a tap target, tagged
     * with the given key.
     */
    private fun arrow(label: String, key: String, click: () -> Unit): TextView =
        customerAction(context, label, click).apply {
            tag = key
            textSize = 18f
            background = null
            minWidth = dp(context, 44)
        }
}
