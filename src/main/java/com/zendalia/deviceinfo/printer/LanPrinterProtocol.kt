/*
 * Validates IPv4 addresses and builds ESC/POS bytes for LAN printers. number and inetAddress go
 * through canonicalIP and throw IllegalArgumentException on anything it rejects, and format
 * reverses number. testReceipt joins the command constants, text styles, paper wrapping and GBK
 * text into one array that starts with a reset and ends with a feed and cut. deviceName reads the
 * reply to identityQuery.
 */
package com.zendalia.deviceinfo.printer

import java.net.Inet4Address
import java.net.InetAddress
import java.nio.charset.Charset
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

object LanPrinterProtocol {

    fun canonicalIP(raw: String): String? {
        val text = raw.trim()
        if (!Regex("[0-9]{1,3}(\\.[0-9]{1,3}){3}").matches(text)) return null
        val octets = text.split('.').map { it.toIntOrNull() ?: return null }
        if (octets.any { it !in 0..255 }) return null
        if (octets[0] !in 1..223 || (octets[0] == 127 && !standIn)) return null
        return octets.joinToString(".")
    }

    fun number(ip: String): Long {
        val value = requireNotNull(canonicalIP(ip))
            .split('.')
            .fold(0L) { accumulator, octet -> (accumulator shl 8) or octet.toLong() }
        return value
    }

    fun format(number: Long): String =
        listOf(24, 16, 8, 0).joinToString(".") { shift -> ((number ushr shift) and 0xFF).toString() }

    fun inetAddress(ip: String): Inet4Address {
        val canonical = requireNotNull(canonicalIP(ip))
        // toByte wraps 200 to -56, but getByAddress reads the four bytes as raw octets, and a
        // four-byte address gives an Inet4Address.
        val bytes = canonical.split('.').map { it.toInt().toByte() }.toByteArray()
        return InetAddress.getByAddress(bytes) as Inet4Address
    }

    fun deviceName(data: ByteArray): String {
        // Skips the leading '_' bytes and stops at the first NUL. An empty name, one over 64 bytes
        // or one with non-printable ASCII yields "". Bytes of 128 and above are negative as Byte,
        // so they fail the < 32 test.
        val relevant = data.dropWhile { it == '_'.code.toByte() }
            .takeWhile { it.toInt() != 0 }
        if (relevant.isEmpty() || relevant.size > 64 || relevant.any { it < 32 || it >= 127 }) return ""
        return String(relevant.toByteArray(), Charsets.US_ASCII).trim()
    }

    fun printableText(text: String): String = text.replace('\u00A5', '\uFFE5')

    fun testReceipt(
        platform: String,
        content: PrinterPrintContent? = null,
        printedAt: String? = null,
        logo: ByteArray = ByteArray(0),
        paperWidthMm: Int = 58
    ): ByteArray {
        require(platform in setOf("Android", ""))
        // With no content, the shop name, footer and time are all off, so the text is only the
        // dashed rule that is paper.columns wide.
        val configuration = (content ?: PrinterPrintContent(
            showShopName = false,
            showFooter = false,
            showPrintTime = false
        )).validated()
        val paper = PrinterPaper(paperWidthMm)
        val shop = if (configuration.showShopName) "${paper.wrap(printableText(configuration.shopName), true)}\n" else ""
        val footer = configuration.footer.takeIf { configuration.showFooter && it.isNotEmpty() }
            ?.let { "\n$it\n" }.orEmpty()
        val time = if (configuration.showPrintTime) {
            "${printedAt ?: printTime(configuration.timeFormat)}\n"
        } else ""
        val body = "${"-".repeat(paper.columns)}$footer$time"
        val charset = Charset.forName(CHARSET)
        return reset +
            paper.command() + textSetup + logo +
            (if (shop.isNotEmpty()) textStyle(bold = true) + shop.toByteArray(charset) else ByteArray(0)) +
            textStyle(bold = false) + paper.wrap(printableText(body)).toByteArray(charset) +
            feedAndCut
    }

    fun printTime(
        format: PrinterTimeFormat = PrinterTimeFormat.FULL_SECONDS,
        at: LocalDateTime = LocalDateTime.now()
    ): String = at.format(DateTimeFormatter.ofPattern(format.pattern, Locale.ROOT))

    const val PORT = 9100

    // A run points printer connections at a stand-in on this machine with -Dzendalia.printer.port=PORT: loopback
    // addresses (127.x) then pass as device and printer addresses, and connections go to that port.
    val port: Int get() = Integer.getInteger("zendalia.printer.port", PORT)
    val standIn: Boolean get() = port != PORT
    const val TEST_MESSAGE = "每一趟出发，都满载期待；每一次归来，都平安顺遂。愿您一路顺风，单单顺利，忙碌有回报，付出有收获。"
    const val TEST_SAMPLE_TEXT = ""

    // ESC/POS: GS I 67 asks for the model name ("_" + name + NUL); FS & selects Chinese characters,
    // which the printer reads in GBK; ESC @ resets the printer; ESC d 4 feeds four lines and GS V 1
    // cuts.
    const val CHARSET = "GBK"
    /**
     * Each getter builds a new array on every access, so a caller can modify one without affecting
     * later reads.
     */
    val identityQuery: ByteArray get() = byteArrayOf(0x1d, 0x49, 0x43)
    val textSetup: ByteArray get() = byteArrayOf(0x1c, 0x26)
    val reset: ByteArray get() = byteArrayOf(0x1b, 0x40)
    val feedAndCut: ByteArray get() = byteArrayOf(0x1b, 0x64, 0x04, 0x1d, 0x56, 0x01)

    // ESC E n sets bold; GS ! n doubles width and height when enlarged.
    fun textStyle(
        bold: Boolean,
        enlarged: Boolean = bold
    ): ByteArray = byteArrayOf(0x1b, 0x45, if (bold) 1 else 0, 0x1d, 0x21, if (enlarged) 0x11 else 0)
}
