/*
 * Describes a paper width and derives from it a printable dot width, a character column count and
 * a byte command that carries the dot width. Text width is measured in cells: printable ASCII
 * takes one cell and every other code point takes two. wrap splits text on newlines and passes
 * each line to wrapLines. wrapLines cuts the line into tokens, joins quantity units onto numbers,
 * then packs the tokens greedily into lines.
 */
package com.zendalia.deviceinfo.printer

data class PrinterPaper(
    val widthMm: Int = 58,
) {
    companion object {
        /**
         * For example, "鸡蛋12" counts 2 + 2 + 1 + 1 = 6 cells. The code-point splitting loop in
         * wrapLines repeats this rule and must stay in step with it.
         */
        fun cells(text: String) = text.codePoints().toArray().sumOf { if (it in 0x20..0x7e) 1 else 2 }
        fun wrapLines(text: String, limit: Int): List<String> {
            // At least two cells are required so that a single wide code point always fits on one
            // line.
            require(limit >= 2)
            val tokens = mutableListOf<String>()
            val segment = StringBuilder()
            var previousKind = 0
            val closers = listOf('·', '：', '，', '。', '；', '、', '（', '）').map { it.code }
            // Kinds: 1 = ASCII text and yuan signs, 0 = spaces and punctuation (each its own token), 2 = other wide text
            text.codePoints().forEach { codePoint ->
                val kind = when {
                    codePoint in 0x21..0x7e || codePoint == 0xa5 || codePoint == 0xffe5 -> 1
                    codePoint == ' '.code || codePoint in closers -> 0
                    else -> 2
                }
                // A segment is flushed when the kind changes or a kind 0 character arrives, so
                // each token holds only one kind.
                if ((kind == 0 || previousKind != kind) && segment.isNotEmpty()) {
                    tokens += segment.toString()
                    segment.setLength(0)
                }
                if (kind == 0) tokens += String(Character.toChars(codePoint))
                else segment.appendCodePoint(codePoint)
                previousKind = kind
            }
            if (segment.isNotEmpty()) tokens += segment.toString()
            val units = mutableListOf<String>()
            val numeric = Regex("-?[0-9]+(?:\\.[0-9]+)?")
            tokens.forEach { token ->
                if (token in listOf("箱", "个") && units.lastOrNull()?.matches(numeric) == true) {
                    val last = units.lastIndex
                    units[last] += token
                } else units += token
            }
            val lines = mutableListOf<String>()
            val current = StringBuilder()
            var used = 0
            units.forEach { unit ->
                val width = cells(unit)
                // A unit wider than a whole line is broken per code point. The used > 0 check
                // keeps every emitted line non-empty.
                if (width > limit) {
                    unit.codePoints().forEach { codePoint ->
                        val codePointWidth = if (codePoint in 0x20..0x7e) 1 else 2
                        if (used + codePointWidth > limit && used > 0) {
                            lines += current.toString()
                            current.setLength(0)
                            used = 0
                        }
                        current.appendCodePoint(codePoint)
                        used += codePointWidth
                    }
                } else {
                    if (used > 0 && used + width > limit) {
                        lines += current.toString()
                        current.setLength(0)
                        used = 0
                    }
                    current.append(unit)
                    used += width
                }
            }
            // The last line is always added, so empty text yields one empty line.
            lines += current.toString()
            return lines
        }
    }

    init {
        require(widthMm in 40..120) { "纸张宽度请输入40–120mm的整数" }
    }

    val label get() = "$widthMm mm"
    /**
     * Example: 50 mm gives (50 - 10) * 8 = 320 dots, and columns then gives 320 * 28 / 384 = 23.
     */
    val dots get() = when (widthMm) { 58 -> 384; 80 -> 576; else -> (widthMm - (if (widthMm <= 58) 10 else 8)) * 8 }
    val columns get() = if (widthMm <= 58) dots * 28 / 384 else dots * 42 / 576
    /**
     * The last two bytes carry dots low byte first, then high byte.
     */
    fun command() = byteArrayOf(0x1d, 0x50, 0xcb.toByte(), 0xcb.toByte(), 0x1d, 0x4c, 0, 0, 0x1d, 0x57, (dots and 0xff).toByte(), (dots shr 8).toByte())
    fun wrap(text: String, heading: Boolean = false) = text.split('\n').flatMap {
        // Headings get half the columns, and each input line is wrapped on its own.
        wrapLines(it, columns / if (heading) 2 else 1)
    }.joinToString("\n")
}
