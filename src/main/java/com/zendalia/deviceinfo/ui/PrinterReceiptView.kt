/*
 * Builds a card that previews a printed receipt: an optional logo, a bold shop name, fixed sample
 * text, a footer and a print time. All text is wrapped through the current PrinterPaper, so its
 * column count matches the printer width. render stores the content it draws, so that renderPaper
 * can swap the paper and redraw everything. renderLogo sizes the logo from the paper width current
 * at the time of the call, so calling it after renderPaper makes the logo match a new width.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.printer.LanPrinterProtocol
import com.zendalia.deviceinfo.printer.PrinterLogoRaster
import com.zendalia.deviceinfo.printer.PrinterLogoSettings
import com.zendalia.deviceinfo.printer.PrinterPaper
import com.zendalia.deviceinfo.printer.PrinterPrintContent

/** Preview of the printed receipt: logo, shop name, sample text, footer and print time. */
class PrinterReceiptView(context: Context) : LinearLayout(context) {
    private val logo = ImageView(context)
    private val shop = TextView(context)
    private val footer = TextView(context)
    private val time = TextView(context)
    /**
     * Replaced only by renderPaper; wrap and columns read from it shape every text line.
     */
    private var paper = PrinterPaper()
    /**
     * Kept so that renderPaper can rerun render with the last content after the column count
     * changes.
     */
    private var printContent = PrinterPrintContent()
    private val sample = TextView(context)
    /**
     * Called when the logo is tapped; while null, a tap does nothing.
     */
    var onEditLogo: (() -> Unit)? = null

    fun renderLogo(value: PrinterLogoSettings, image: Bitmap?) {
        logo.setImageBitmap(image)
        // A null image hides the logo even when the settings enable it.
        logo.visibility = if (value.enabled && image != null) VISIBLE else GONE
        val (width, height) = PrinterLogoRaster.dimensions(
            value,
            paper.widthMm
        )
        // The cast holds because init adds the logo with a LinearLayout.LayoutParams.
        val parameters = logo.layoutParams as LinearLayout.LayoutParams
        // Size the preview from the raster's dot dimensions.
        parameters.width = dp(context, width * 3 / 8)
        // Integer math scales and truncates, so a 384-dot raster gives 384*3/8 = 144 dp, and 5
        // dots give 1 dp.
        parameters.height = dp(context, height * 3 / 8)
        // Assigning the params back makes the view lay out again; editing the fields alone would
        // not.
        logo.layoutParams = parameters
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(context, 22), dp(context, 22), dp(context, 22), dp(context, 20))
        background = BusinessVisualStyle.createSurface(
            context,
            R.color.card_background,
            3,
            R.color.delivery_card_border
        )
        logo.tag = "printer.preview.logo"
        logo.contentDescription = "编辑品牌Logo"
        // Stretches the bitmap to exactly the computed box.
        logo.scaleType = ImageView.ScaleType.FIT_XY
        logo.minimumWidth = dp(context, 44)
        logo.minimumHeight = dp(context, 44)
        // Stays hidden until renderLogo is given an enabled setting and an image.
        logo.visibility = GONE
        logo.setOnClickListener { onEditLogo?.invoke() }
        // This 60 dp box is a placeholder until renderLogo replaces its size.
        addView(logo, LayoutParams(dp(context, 60), dp(context, 60)).apply { bottomMargin = dp(context, 10) })
        shop.tag = "printer.preview.shop"
        shop.textSize = 22f
        shop.setTypeface(shop.typeface, Typeface.BOLD)
        shop.gravity = Gravity.CENTER
        shop.setTextColor(context.getColor(R.color.primary_text))
        addView(shop, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The dash rule is paper.columns wide. renderPaper rebuilds this same text, so both copies
        // must change together.
        sample.text = paper.wrap(
            "${"-".repeat(paper.columns)}\n" +
                "平安顺利\n" +
                "每一趟出发，都满载期待；每一次归来，都平安顺遂。愿您一路顺风，单单顺利，忙碌有回报，付出有收获。\n\n" +
                "中文显示测试\nABC 1234567890\n金额：¥123456789.00"
        )
        sample.gravity = Gravity.CENTER
        sample.textSize = 13f
        sample.setTextColor(context.getColor(R.color.secondary_text))
        addView(sample, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(context, 12)
        })
        // Added in this order, so the time always sits below the footer.
        listOf(footer, time).forEach {
            it.textSize = 12f
            it.gravity = Gravity.CENTER
            it.setTextColor(context.getColor(R.color.secondary_text))
            addView(it, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(context, 10)
            })
        }
        footer.tag = "printer.preview.footer"
        time.tag = "printer.preview.time"
    }

    fun render(value: PrinterPrintContent) {
        // Stored first, so that a later renderPaper redraws this content.
        printContent = value
        // A blank shop name shows a placeholder; the shop name wraps as a heading.
        shop.text = paper.wrap(
            value.shopName.ifBlank { "店铺名称" },
            heading = true
        )
        shop.visibility = if (value.showShopName) VISIBLE else GONE
        footer.text = paper.wrap(value.footer)
        // A blank footer stays hidden even when showFooter is set.
        footer.visibility = if (value.showFooter && value.footer.isNotBlank()) VISIBLE else GONE
        // The time is taken when render runs and stays fixed until the next render or renderPaper.
        time.text = paper.wrap(
            context.getString(
                R.string.printer_receipt_time,
                LanPrinterProtocol.printTime(value.timeFormat)
            )
        )
        time.visibility = if (value.showPrintTime) VISIBLE else GONE
    }

    fun renderPaper(widthMm: Int) {
        paper = PrinterPaper(widthMm)
        sample.text = paper.wrap(
            "${"-".repeat(paper.columns)}\n" +
                "平安顺利\n" +
                "每一趟出发，都满载期待；每一次归来，都平安顺遂。愿您一路顺风，单单顺利，忙碌有回报，付出有收获。\n\n" +
                "中文显示测试\nABC 1234567890\n金额：¥123456789.00"
        )
        render(printContent)
    }
}
