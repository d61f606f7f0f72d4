/*
 * Shows a one-row date navigator inside a card and reports every date the user picks through the
 * choose callback. render must run first: it stores the shown date and the server's today, which
 * showCalendar later reads, and it rebuilds the whole row on each call. The previous and next
 * buttons, the label and the calendar icon all lead to choose or to a DatePickerDialog. That
 * dialog is kept in picker until release dismisses it.
 */
package com.zendalia.deviceinfo.ui

import android.app.DatePickerDialog
import android.content.Context
import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.zendalia.deviceinfo.R
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The choose callback only receives dates; redrawing happens only when render is called again.
 */
internal class BusinessHistoryDateView(
    context: Context,
    private val choose: (LocalDate) -> Unit,
) : LinearLayout(context) {
    private val visuals = BusinessHistoryVisuals(context)
    private var selected: LocalDate? = null
    private var today: LocalDate? = null
    private var picker: DatePickerDialog? = null

    init {
        orientation = VERTICAL
    }

    /**
     * Each call clears all child views and rebuilds them, so render can be called repeatedly with
     * no leftover rows or listeners.
     */
    fun render(date: LocalDate, serverToday: LocalDate) {
        selected = date
        today = serverToday

        removeAllViews()

        addView(
            visuals.card().also { card ->
                card.setPadding(
                    visuals.dp(2),
                    0,
                    visuals.dp(2),
                    0,
                )

                card.addView(
                    visuals.row().also { row ->
                        row.addView(iconButton(
                            label = "前一天",
                            icon = R.drawable.ic_navigation_chevron_right,
                            enabled = date > LocalDate.of(2000, 1, 1),
                            angle = 180f,
                        ) { choose(date.minusDays(1)) })

                        // Exactly one suffix applies: the date is compared with the server's today
                        // first and then with the day before it, and any other date gets no
                        // suffix.
                        val suffix = when (date) {
                            serverToday -> "  今天"
                            serverToday.minusDays(1) -> "  昨天"
                            else -> ""
                        }

                        val label = date.format(
                            DateTimeFormatter.ofPattern("yyyy年MM月dd日")
                        ) + suffix

                        // A zero width with weight 1 lets the label fill whatever space the three
                        // 40dp icon buttons leave over.
                        row.addView(
                            visuals.action(label) { showCalendar() }.also { button ->
                                button.setTextColor(button.context.getColor(R.color.primary_text))
                                button.setPadding(0, 0, 0, 0)
                                button.gravity = Gravity.CENTER

                                button.setSingleLine(true)
                                button.setHorizontallyScrolling(false)

                                // Text shrinks in 1sp steps from 16sp down to 11sp, so a long
                                // label stays on one line instead of wrapping.
                                button.setAutoSizeTextTypeUniformWithConfiguration(
                                    11,
                                    16,
                                    1,
                                    TypedValue.COMPLEX_UNIT_SP,
                                )

                                button.contentDescription = "选择日期，$label"
                            },
                            LinearLayout.LayoutParams(
                                0,
                                visuals.dp(48),
                                1f,
                            ),
                        )

                        row.addView(iconButton(
                            "打开日历",
                            R.drawable.ic_navigation_calendar,
                        ) { showCalendar() })

                        row.addView(iconButton(
                            label = "后一天",
                            icon = R.drawable.ic_navigation_chevron_right,
                            enabled = date < serverToday,
                        ) { choose(date.plusDays(1)) })
                    },
                    visuals.full(),
                )
            },
            visuals.full(),
        )
    }

    private fun iconButton(
        label: String,
        icon: Int,
        enabled: Boolean = true,
        angle: Float = 0f,
        click: () -> Unit,
    ) = FrameLayout(context).apply {
        layoutParams = LinearLayout.LayoutParams(
            visuals.dp(40),
            visuals.dp(48),
        )

        contentDescription = label
        isEnabled = enabled
        isFocusable = true
        // A disabled button is dimmed to 30% opacity as its only visual cue.
        alpha = if (enabled) 1f else 0.3f
        background = resolveSelectableBackground(context)

        setOnClickListener {
            // The click is checked again here, so a disabled button never calls click.
            if (isEnabled) {
                click()
            }
        }

        addView(
            ImageView(context).apply {
                setImageResource(icon)
                imageTintList = ColorStateList.valueOf(context.getColor(R.color.secondary_text))
                rotation = angle
                // The image is hidden from accessibility services, so the frame's
                // contentDescription is what gets read aloud.
                importantForAccessibility =
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            FrameLayout.LayoutParams(
                visuals.dp(20),
                visuals.dp(20),
                Gravity.CENTER,
            ),
        )
    }

    private fun showCalendar() {
        // Both values are set only by render, so before the first render this method does nothing.
        val value = selected ?: return
        val limit = today ?: return

        // Any dialog that is already open is dismissed first, so at most one picker is ever
        // showing.
        picker?.dismiss()

        picker = DatePickerDialog(
            context,
            { _, year, month, day ->
                val result = LocalDate.of(
                    year,
                    month + 1,
                    day,
                )

                // Only dates from 2000-01-01 up to the server's today are accepted.
                if (
                    result >= LocalDate.of(2000, 1, 1) &&
                    result <= limit
                ) {
                    choose(result)
                }
            },
            value.year,
            value.monthValue - 1,
            value.dayOfMonth,
        ).apply {
            datePicker.minDate = LocalDate.of(2000, 1, 1)
                .atStartOfDay(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli()

            // The limit is the start of the day after today minus 1 ms, which is the last
            // millisecond of today in the device's time zone.
            datePicker.maxDate = limit.plusDays(1)
                .atStartOfDay(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli() - 1L

            showWithOutsideInputKeyboardDismissal()
        }
    }

    /**
     * Dismisses any open dialog and drops the reference, so no dialog outlives this view.
     */
    fun release() {
        picker?.dismiss()
        picker = null
    }
}
