/*
 * Scrollable view that shows store inventory records as cards, built entirely in code. Each call
 * to submitRecords throws away every child and rebuilds the list. The list starts with a count
 * line, followed either by an empty-state card or by one card per record in the order returned by
 * sortStoreInventoryHistory. Each card has a header with the time, where the first card also gets
 * a latest badge, then the remark, one stock row and two balance rows. The rows are filled by
 * splitting resolveStoreInventoryFields by position using STOCK_FIELD_COUNT and
 * BALANCE_COLUMN_COUNT.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zendalia.deviceinfo.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class StoreInventoryHistoryListView(
    context: Context,
) : ScrollView(context) {
    /**
     * A ScrollView takes a single child, so every row and card goes into this vertical column. The
     * bottom padding keeps the last card clear of the screen edge.
     */
    private val recordsColumn = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(PAGE_MARGIN_DP), 0, dp(PAGE_MARGIN_DP), dp(PAGE_BOTTOM_PADDING_DP))
    }

    /**
     * One formatter serves every card. Locale.CHINA fixes the output, so the device language
     * cannot change the fixed numeric pattern, while the time zone stays the device default.
     */
    private val dateFormatter = SimpleDateFormat(RECORD_TIME_PATTERN, Locale.CHINA)

    init {
        // Fill-viewport stretches the column to at least the visible height when there are only a
        // few records or just the empty state.
        isFillViewport = true
        clipToPadding = false
        overScrollMode = OVER_SCROLL_IF_CONTENT_SCROLLS
        // The column matches the width and wraps its height, so scrolling starts only once the
        // cards are taller than the view.
        addView(recordsColumn, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * This does not diff anything: each call clears the column and creates every view again, so
     * the cost grows with the list size and any state on the old views is lost.
     */
    fun submitRecords(records: List<StoreInventoryRecord>) {
        val sortedRecords = sortStoreInventoryHistory(records)
        recordsColumn.removeAllViews()
        // The count line is always added, so it shows zero when the list is empty.
        recordsColumn.addView(createHistoryCount(sortedRecords.size), linearMatchWidthWrapHeightParams())

        // With no records, only the count line and the empty-state card are shown, and the method
        // returns before the card loop.
        if (sortedRecords.isEmpty()) {
            recordsColumn.addView(
                createEmptyState(),
                linearMatchWidthWrapHeightParams().apply { topMargin = dp(PAGE_MARGIN_DP) },
            )
            return
        }

        // Only the first record in the sorted order is marked as latest, so the badge follows
        // whatever order sortStoreInventoryHistory returns.
        sortedRecords.forEachIndexed { index, record ->
            recordsColumn.addView(
                createRecordCard(record = record, isLatest = index == 0),
                linearMatchWidthWrapHeightParams().apply { topMargin = dp(PAGE_MARGIN_DP) },
            )
        }
    }

    private fun createHistoryCount(count: Int): TextView {
        return TextView(context).apply {
            text = context.getString(R.string.store_inventory_history_count, count)
            textSize = 14f
            setTextColor(context.getColor(R.color.secondary_text))
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(PAGE_MARGIN_DP / 2), dp(2), dp(PAGE_MARGIN_DP / 2), dp(2))
        }
    }

    /**
     * The empty state uses the same card surface as the record cards, with a bold title and a
     * description centred inside it.
     */
    private fun createEmptyState(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(24), dp(42), dp(24), dp(42))
            background = createCardSurface()
            addView(TextView(context).apply {
                setText(R.string.store_inventory_history_empty_title)
                textSize = 18f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(context.getColor(R.color.primary_text))
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(TextView(context).apply {
                setText(R.string.store_inventory_history_empty_description)
                textSize = 14f
                setTextColor(context.getColor(R.color.secondary_text))
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(PAGE_MARGIN_DP)
            })
        }
    }

    /**
     * Builds one record card. The formatted time and the remark text are worked out once, used in
     * the visible views and then reused for the card's accessibility description.
     */
    private fun createRecordCard(
        record: StoreInventoryRecord,
        isLatest: Boolean,
    ): LinearLayout {
        val recordTime = dateFormatter.format(Date(record.recordedAtEpochMillis))
        // Only a zero-length remark gets the placeholder string. A remark made of spaces counts as
        // non-empty and is shown through the remark format.
        val remarkText = if (record.remark.isEmpty()) {
            context.getString(R.string.store_inventory_history_no_remark)
        } else {
            context.getString(R.string.store_inventory_history_remark, record.remark)
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(CARD_PADDING_DP), dp(CARD_PADDING_DP), dp(CARD_PADDING_DP), dp(CARD_PADDING_DP))
            background = createCardSurface()
            addView(createRecordHeader(recordTime = recordTime, isLatest = isLatest), linearMatchWidthWrapHeightParams())
            addView(createRemarkView(remarkText), linearMatchWidthWrapHeightParams().apply {
                topMargin = dp(REMARK_TOP_MARGIN_DP)
            })
            addView(
                createSectionLabel(R.string.store_inventory_stock_section),
                linearMatchWidthWrapHeightParams().apply { topMargin = dp(SECTION_TOP_MARGIN_DP) },
            )
            // The first STOCK_FIELD_COUNT resolved fields make the stock row. With all seven enum
            // entries this gives boxes, loose items and empty boxes as three equal cells.
            addView(createMetricRow(resolveStoreInventoryFields().take(STOCK_FIELD_COUNT), record.snapshot), linearMatchWidthWrapHeightParams().apply {
                topMargin = dp(REMARK_TOP_MARGIN_DP)
            })
            addView(
                createSectionLabel(R.string.store_inventory_balance_section),
                linearMatchWidthWrapHeightParams().apply { topMargin = dp(SECTION_TOP_MARGIN_DP) },
            )
            // Dropping the three stock fields leaves the balances. For seven fields, drop(3)
            // leaves four, take(2) fills the first row and drop(2) fills the second, giving two
            // columns in each row.
            val balanceFields = resolveStoreInventoryFields().drop(STOCK_FIELD_COUNT)
            addView(createMetricRow(balanceFields.take(BALANCE_COLUMN_COUNT), record.snapshot), linearMatchWidthWrapHeightParams().apply {
                topMargin = dp(REMARK_TOP_MARGIN_DP)
            })
            addView(createMetricRow(balanceFields.drop(BALANCE_COLUMN_COUNT), record.snapshot), linearMatchWidthWrapHeightParams().apply {
                topMargin = dp(REMARK_TOP_MARGIN_DP)
            })
            // A screen reader reads the card as a summary of time and remark instead of every
            // metric cell.
            contentDescription = context.getString(
                R.string.store_inventory_history_record_description,
                recordTime,
                remarkText,
            )
        }
    }

    /**
     * The time text has weight 1 and width 0, so it takes all the free space and pushes the
     * optional badge to the end of the row.
     */
    private fun createRecordHeader(
        recordTime: String,
        isLatest: Boolean,
    ): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(context).apply {
                text = recordTime
                textSize = 17f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(context.getColor(R.color.primary_text))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            if (isLatest) {
                addView(TextView(context).apply {
                    setText(R.string.store_inventory_history_latest)
                    textSize = 12f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(context.getColor(R.color.accent))
                    gravity = Gravity.CENTER
                    setPadding(dp(10), dp(4), dp(10), dp(4))
                    background = BusinessVisualStyle.createSurface(
                        context = context,
                        fillColorRes = R.color.delivery_tabs_background,
                        cornerRadiusDp = BADGE_CORNER_RADIUS_DP,
                        strokeColorRes = R.color.page_section_divider,
                    )
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
        }
    }

    /**
     * A long remark is cut off at REMARK_MAX_LINES lines so one card cannot grow without limit.
     */
    private fun createRemarkView(remarkText: String): TextView {
        return TextView(context).apply {
            text = remarkText
            textSize = 14f
            setTextColor(context.getColor(R.color.secondary_text))
            maxLines = REMARK_MAX_LINES
        }
    }

    private fun createSectionLabel(textRes: Int): TextView {
        return TextView(context).apply {
            setText(textRes)
            textSize = 13f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(context.getColor(R.color.delivery_control_navy))
        }
    }

    /**
     * Each cell has weight 1 and width 0, so the cells share the row equally at a fixed height.
     * The gap is added only before the second and later cells, so the outer cells line up with the
     * card padding. An empty field list still adds an empty row.
     */
    private fun createMetricRow(
        fields: List<StoreInventoryField>,
        snapshot: StoreInventorySnapshot,
    ): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            fields.forEachIndexed { index, field ->
                addView(createMetricCell(field = field, snapshot = snapshot), LinearLayout.LayoutParams(0, dp(METRIC_CELL_HEIGHT_DP), 1f).apply {
                    if (index > 0) {
                        marginStart = dp(METRIC_CELL_GAP_DP)
                    }
                })
            }
        }
    }

    /**
     * Shows the field label above its value. The value is the snapshot's value for the field, put
     * into the value-with-unit format together with the field's unit string.
     */
    private fun createMetricCell(
        field: StoreInventoryField,
        snapshot: StoreInventorySnapshot,
    ): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(6), dp(6), dp(6), dp(6))
            background = BusinessVisualStyle.createSurface(
                context = context,
                fillColorRes = R.color.delivery_tabs_background,
                cornerRadiusDp = METRIC_CORNER_RADIUS_DP,
            )
            addView(TextView(context).apply {
                setText(field.labelRes)
                textSize = 12f
                setTextColor(context.getColor(R.color.secondary_text))
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(TextView(context).apply {
                text = context.getString(
                    R.string.store_inventory_value_with_unit,
                    snapshot.valueFor(field),
                    context.getString(field.unitRes),
                )
                textSize = 15f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(context.getColor(R.color.primary_text))
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(2)
            })
        }
    }

    /**
     * A new drawable is built for each call, so the empty state and each card get their own
     * background object.
     */
    private fun createCardSurface(): GradientDrawable {
        return BusinessVisualStyle.createSurface(
            context = context,
            fillColorRes = R.color.card_background,
            cornerRadiusDp = CARD_CORNER_RADIUS_DP,
            strokeColorRes = R.color.delivery_card_border,
        )
    }

    /**
     * Returns a fresh params object each time, because callers set a different topMargin on each
     * one and a shared instance would carry that margin to other views.
     */
    private fun linearMatchWidthWrapHeightParams(): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Every size here is in dp. STOCK_FIELD_COUNT and BALANCE_COLUMN_COUNT decide how the resolved
     * fields are split into card rows.
     */
    private companion object {
        const val PAGE_MARGIN_DP = 8
        const val PAGE_BOTTOM_PADDING_DP = 28
        const val CARD_PADDING_DP = 16
        const val CARD_GAP_DP = 8
        const val CARD_CORNER_RADIUS_DP = 8
        const val BADGE_CORNER_RADIUS_DP = 10
        const val METRIC_CORNER_RADIUS_DP = 10
        const val METRIC_CELL_HEIGHT_DP = 64
        const val METRIC_CELL_GAP_DP = 8
        const val METRIC_ROW_GAP_DP = 8
        const val REMARK_TOP_MARGIN_DP = 8
        const val SECTION_TOP_MARGIN_DP = 14
        const val REMARK_MAX_LINES = 3
        const val STOCK_FIELD_COUNT = 3
        const val BALANCE_COLUMN_COUNT = 2
        /**
         * Gives minute precision, so records saved within the same minute show the same time text.
         */
        const val RECORD_TIME_PATTERN = "yyyy-MM-dd HH:mm"
    }
}
