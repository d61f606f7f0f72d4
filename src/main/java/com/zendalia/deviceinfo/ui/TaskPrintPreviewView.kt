/*
 * Renders an on-screen preview of a text receipt from a TaskPrintDocument and an optional logo
 * bitmap. bind rebuilds the children: an optional logo, then one horizontal row per document line
 * with a monospaced TextView per column, weighted by column widths. Sizes set in bind are
 * provisional. onMeasure scales padding, logo, row heights and text size from printer dots and
 * character columns to the available width. Scaling runs once per distinct width, so bind resets
 * measuredPaperWidth to force it again for new content.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.printer.TaskPrintDocument

class TaskPrintPreviewView(context: Context) : LinearLayout(context) {
    var document: TaskPrintDocument? = null
        private set
    /**
     * The bitmap's natural pixel size, treated as printer dots when onMeasure scales it.
     */
    private var logoSize: Pair<Int, Int>? = null
    private var logoView: ImageView? = null
    /**
     * Each row layout paired with its line's enlarged flag, which onMeasure reads to pick row
     * height and text size.
     */
    private val rows = mutableListOf<Pair<LinearLayout, Boolean>>()
    /**
     * The width the last scaling was done for; 0 means not scaled since the last bind.
     */
    private var measuredPaperWidth = 0

    init {
        orientation = VERTICAL
        setBackgroundColor(Color.WHITE)
        tag = "task.print.paper"
    }

    fun bind(value: TaskPrintDocument, logo: Bitmap?) {
        // Drops all earlier views and state so a rebind never mixes old rows or a stale logo with
        // new content.
        removeAllViews()
        rows.clear()
        logoView = null
        logoSize = null
        document = value
        measuredPaperWidth = 0
        logo?.let { bitmap ->
            logoView = ImageView(context).apply {
                setImageBitmap(bitmap)
                scaleType = ImageView.ScaleType.FIT_CENTER
                tag = "task.print.logo"
                contentDescription = "品牌Logo"
            }
            val size = bitmap.width to bitmap.height
            logoSize = size
            val target = logoView ?: return@let
            addView(
                target,
                LayoutParams(bitmap.width, bitmap.height).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                }
            )
        }
        value.lines.forEach { line ->
            val row = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                // A line with no columns shows its text as one column spanning the full width.
                val columns = line.columns.ifEmpty { listOf(line.text) }
                columns.forEachIndexed { index, text ->
                    addView(
                        TextView(context).apply {
                            setText(text)
                            setTextColor(Color.BLACK)
                            includeFontPadding = false
                            isSingleLine = true
                            typeface = if (line.bold) {
                                Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                            } else {
                                Typeface.MONOSPACE
                            }
                            gravity = Gravity.CENTER_VERTICAL or
                                when {
                                    line.centered -> Gravity.CENTER_HORIZONTAL
                                    // In multi-column lines with explicit widths, the second
                                    // column is right-aligned; centered lines take precedence over
                                    // this.
                                    line.columnWidths.isNotEmpty() && index == 1 -> Gravity.END
                                    else -> Gravity.START
                                }
                            tag = "task.print.text"
                        },
                        LayoutParams(
                            0,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            if (line.columns.isEmpty()) {
                                1f
                            } else {
                                (line.columnWidths.ifEmpty { value.widths(line.columns.size) })[index].toFloat()
                            }
                        )
                    )
                }
            }
            rows += row to line.enlarged
            // A height of 1 is provisional; onMeasure sets the real height from rowScale.
            addView(row, LayoutParams(LayoutParams.MATCH_PARENT, 1))
        }
        contentDescription = "${value.paper.widthMm} mm 文字小票预览"
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val value = document
        // Scaling only on a width change avoids resetting layout params on every measure pass. A
        // zero width skips scaling until a real width arrives.
        if (value != null && width > 0 && measuredPaperWidth != width) {
            measuredPaperWidth = width
            // 8 dp of horizontal padding on each side, taken out of the width available to
            // content.
            val padding = (8 * resources.displayMetrics.density).toInt()
            val contentWidth = width - padding * 2
            // Screen pixels per printer dot.
            val scale = contentWidth.coerceAtLeast(1).toFloat() / value.paper.dots
            val topPadding = (4 * scale).toInt()
            setPadding(
                padding,
                topPadding,
                padding,
                (16 * scale).toInt()
            )
            logoView?.let { view ->
                val imageSize = logoSize ?: return@let
                val (naturalWidth, naturalHeight) = imageSize
                (view.layoutParams as LayoutParams).apply {
                    this.width = (naturalWidth * scale).toInt()
                    height = (naturalHeight * scale).toInt()
                    // The gap under the logo matches the top padding.
                    bottomMargin = topPadding
                }.also { view.layoutParams = it }
            }
            val base = Paint().apply {
                typeface = Typeface.MONOSPACE
                textSize = 20f
            }
            // charScale sizes the monospace font so that a '0' at text size 20 is 12 units wide.
            // If '0' measures 12 px at size 20, charScale is 1.
            val zero = base.measureText("0")
            val charScale = 12f / zero
            // Screen pixels per unit of a 12-unit-wide character cell.
            val rowScale = contentWidth.coerceAtLeast(1).toFloat() / (value.paper.columns * 12)
            rows.forEach { (row, enlarged) ->
                val height = if (enlarged) 54 else 30
                (row.layoutParams as LayoutParams).apply {
                    this.height = (height * rowScale).toInt().coerceAtLeast(1)
                }.also { row.layoutParams = it }
                for (index in 0 until row.childCount) {
                    (row.getChildAt(index) as TextView).apply {
                        setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            (if (enlarged) 40 else 20) * rowScale * charScale
                        )
                        setPadding(
                            0,
                            0,
                            if (row.childCount == 2 && index == 0) (24 * rowScale).toInt() else 0,
                            0
                        )
                    }
                }
            }
        }
        // Called after the layout params change so the children are measured at their new sizes in
        // this same pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
