/*
 * Checks two things in LanPrinterProtocol: how it normalises printer addresses, and the ESC/POS
 * framing of both receipt kinds it produces. The kinds are the test receipt and a task document
 * built from a TaskPrintSnapshot. contains scans every offset for a GBK-encoded phrase, so the
 * text checks do not depend on where the phrase sits in the bytes.
 */
package com.zendalia.deviceinfo.printer

import java.nio.charset.Charset
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LanPrinterProtocolTest {
    @Test
    fun printerAddressesAreDottedQuadsOutsideLoopbackInTheirShortForm() {
        assertEquals("192.168.1.20", LanPrinterProtocol.canonicalIP(" 192.168.001.020 "))
        assertNull(LanPrinterProtocol.canonicalIP("192.168.1"))
        assertNull(LanPrinterProtocol.canonicalIP("192.168.1.256"))
        // Loopback addresses are refused.
        assertNull(LanPrinterProtocol.canonicalIP("127.0.0.1"))
        assertNull(LanPrinterProtocol.canonicalIP("printer.local"))
    }

    @Test
    fun receiptsReachThePrinterAsGbkTextBetweenResetAndCut() {
        val gbk = Charset.forName("GBK")
        val content = PrinterPrintContent(shopName = "鸡蛋小店", footer = "谢谢惠顾")
        val test = LanPrinterProtocol.testReceipt("Android", content, printedAt = "2024-05-01 08:00:00")
        val snapshot = TaskPrintSnapshot(
            key = "k", kind = "DELIVERY", subtitle = "送货任务  2024-05-01", fingerprint = JsonObject(emptyMap()),
            lines = listOf(TaskPrintLine("张三", bold = true), TaskPrintLine(columns = listOf("实送合计 3箱", "回收空箱 2个"))),
            goods = 3, empty = 2,
        )
        val task = TaskPrintDocument.build(snapshot, content, "打印时间 08:00").command()
        for (receipt in listOf(test, task)) {
            // ESC @ resets the printer first; ESC d 4 and GS V 1 feed and cut last.
            assertArrayEquals(byteArrayOf(0x1b, 0x40), receipt.copyOfRange(0, 2))
            assertArrayEquals(byteArrayOf(0x1b, 0x64, 0x04, 0x1d, 0x56, 0x01), receipt.copyOfRange(receipt.size - 6, receipt.size))
            assertTrue(contains(receipt, "鸡蛋小店".toByteArray(gbk)))
            assertTrue(contains(receipt, "谢谢惠顾".toByteArray(gbk)))
        }
        assertTrue(contains(task, "实送合计 3箱".toByteArray(gbk)))
    }

    /**
     * When part is longer than bytes the range is empty and any returns false.
     */
    private fun contains(bytes: ByteArray, part: ByteArray): Boolean =
        (0..bytes.size - part.size).any { start -> part.indices.all { bytes[start + it] == part[it] } }
}
