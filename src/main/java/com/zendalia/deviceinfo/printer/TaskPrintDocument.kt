/*
 * Lays out a task snapshot as printer text lines sized to the paper's column count, then turns
 * them into one printer command. build cleans every string, measures and wraps it with
 * PrinterPaper's cell helpers, and picks a layout per snapshot line: plain text, text with
 * right-aligned trailing values, or two columns. command writes setup bytes, an optional centred
 * logo, then each line's style, alignment and encoded text, and ends with a style reset, feed and
 * cut.
 */
package com.zendalia.deviceinfo.printer

import java.io.ByteArrayOutputStream
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

data class TaskPrintDocument(val paper: PrinterPaper, val lines: List<TaskPrintTextLine>) {
    /**
     * Splits the paper into two widths, with any odd cell going to the right: 33 columns gives 16
     * and 17. Any count other than 2 throws.
     */
    fun widths(count: Int): List<Int> {
        require(count == 2)
        return listOf(paper.columns / 2, paper.columns - paper.columns / 2)
    }

    fun command(logo: ByteArray = byteArrayOf()): ByteArray {
        val output = ByteArrayOutputStream()
        output.write(LanPrinterProtocol.reset)
        output.write(paper.command())
        output.write(LanPrinterProtocol.textSetup)
        if (logo.isNotEmpty()) {
            // ESC a 1 centres the logo.
            output.write(byteArrayOf(0x1b, 0x61, 0x01))
            output.write(logo)
        }
        // REPORT makes encode throw a CharacterCodingException for a character the printer charset
        // cannot map, instead of printing a substitute.
        val encoder = Charset.forName(LanPrinterProtocol.CHARSET).newEncoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        lines.forEach { line ->
            output.write(LanPrinterProtocol.textStyle(line.bold, line.enlarged))
            // ESC a n: line alignment (0 = left, 1 = center)
            output.write(byteArrayOf(0x1b, 0x61, if (line.centered) 0x01 else 0x00))
            val buffer = encoder.encode(CharBuffer.wrap(line.text.trimEnd(*charArrayOf()) + "\n"))
            val encoded = ByteArray(buffer.remaining())
            buffer.get(encoded)
            output.write(encoded)
        }
        output.write(LanPrinterProtocol.textStyle(false, false))
        output.write(LanPrinterProtocol.feedAndCut)
        // Output over this byte limit throws IllegalArgumentException instead of being returned.
        require(output.size() <= 2_000_000) { "任务记录过长，无法一次打印" }
        return output.toByteArray()
    }

    companion object {
        fun build(
            snapshot: TaskPrintSnapshot,
            content: PrinterPrintContent,
            time: String,
            paperWidthMm: Int = 58
        ): TaskPrintDocument {
            val base = content.validated()
            val paper = PrinterPaper(paperWidthMm)
            val lines = mutableListOf<TaskPrintTextLine>()
            fun append(value: String, bold: Boolean = false, enlarged: Boolean = false, centered: Boolean = false) {
                val text = clean(value)
                // Enlarged text takes double width, so only short text is printed enlarged
                val huge = enlarged && cells(text) <= paper.columns / 2
                // With 32 columns, 12-cell enlarged text stays enlarged and wraps at 16 cells,
                // while 20-cell text drops to normal size and wraps at 32.
                wrap(text, paper.columns / if (huge) 2 else 1).forEach { line ->
                    lines += TaskPrintTextLine(line, bold, huge, centered)
                }
            }
            if (base.showShopName) append(base.shopName, bold = true, enlarged = true, centered = true)
            append(snapshot.subtitle, false, centered = true)
            snapshot.lines.forEach { line ->
                if (line.trailing.isNotEmpty()) {
                    // The left width is the text's own width, capped so 8 cells remain. With 32
                    // columns, 10-cell text gives left 10 and right 20, and 40-cell text gives
                    // left 24 and right 6.
                    val left = cells(clean(line.text)).coerceAtMost(paper.columns - 8)
                    val right = paper.columns - left - 2
                    val leftRows = wrap(clean(line.text), left)
                    val rightRows = line.trailing.flatMap { wrap(clean(it), right) }
                    repeat(maxOf(leftRows.size, rightRows.size)) { row ->
                        val first = leftRows.getOrElse(row) { "" }
                        val last = rightRows.getOrElse(row) { "" }
                        // Padding fills each row to the full paper width, so the trailing text
                        // ends at the right edge; a side that has run out of rows prints blank.
                        lines += TaskPrintTextLine(
                            text = first + " ".repeat(paper.columns - cells(first) - cells(last)) + last,
                            columns = listOf(first, last),
                            columnWidths = listOf(left + 2, right)
                        )
                    }
                    return@forEach
                }
                if (line.columns.isEmpty()) {
                    // A 32-dash separator is stretched to the paper's full column count.
                    val text = if (line.text == "-".repeat(32)) "-".repeat(paper.columns) else line.text
                    append(text, line.bold)
                    return@forEach
                }
                check(line.columns.size == 2) { "打印列数据不完整" }
                val widths = listOf(paper.columns / 2, paper.columns - paper.columns / 2)
                // A last word too wide for its column: print each column on its own lines instead
                val keepWordsTogether = line.columns.indices.any { index ->
                    cells(clean(line.columns[index]).substringAfterLast(' ')) > widths[index] - if (index == 0) 2 else 0
                }
                // The first column's limit is 2 cells smaller to leave a gap. With 32 columns, a
                // 15-cell last word on the left exceeds 14, so both columns print stacked on
                // full-width lines.
                if (keepWordsTogether) {
                    line.columns.forEach { append(it, line.bold) }
                    return@forEach
                }
                // If either column overflows as a whole, any column with a space has its first
                // word wrapped alone, so the rest starts on a new row.
                val splitWords = line.columns.indices.any { index ->
                    cells(clean(line.columns[index])) > widths[index] - if (index == 0) 2 else 0
                }
                val columns = line.columns.mapIndexed { index, value ->
                        val clean = clean(value)
                        val limit = widths[index] - if (index == 0) 2 else 0
                        if (splitWords && clean.contains(' ')) {
                            wrap(clean.substringBefore(' '), limit) + wrap(clean.substringAfter(' '), limit)
                        } else {
                            wrap(clean, limit)
                        }
                    }
                val height = columns.maxOf { it.size }
                repeat(height) { row ->
                    val first = columns[0].getOrElse(row) { "" }
                    val second = columns[1].getOrElse(row) { "" }
                    // Padding the first column to its half width makes the second column start at
                    // the same cell on every row.
                    val gap = widths[0] - cells(first)
                    lines += TaskPrintTextLine(first + " ".repeat(gap) + second, line.bold, columns = listOf(first, second))
                }
            }

            if (base.showFooter && base.footer.isNotEmpty()) append(base.footer, false, centered = true)
            if (base.showPrintTime) append(time, false, centered = true)
            // The line count is capped too, throwing IllegalArgumentException before a document is
            // built.
            require(lines.size <= 20_000) { "任务记录过长，无法一次打印" }
            return TaskPrintDocument(paper, lines)
        }

        /**
         * Control characters, DEL, the C1 range and Unicode line and paragraph separators become
         * spaces, so they can't break a row or reach the printer as control bytes.
         */
        private fun clean(value: String) = LanPrinterProtocol.printableText(value).map { char ->
            if (char < ' ' || char in '\u007F'..'\u009F' || char == '\u2028' || char == '\u2029') ' ' else char
        }.joinToString("")

        fun cells(value: String) = PrinterPaper.cells(value)
        private fun wrap(value: String, width: Int) = PrinterPaper.wrapLines(value, width)
    }
}
