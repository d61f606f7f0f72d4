package com.zendalia.deviceinfo.jobs

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import com.zendalia.deviceinfo.AppDriver
import com.zendalia.deviceinfo.PrinterActivity
import com.zendalia.deviceinfo.stub.StubPrinter
import java.net.InetAddress
import org.junit.After
import android.widget.EditText
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * Printing (K): the printer is the stand-in on 127.0.0.1 (stubs/StubPrinter.kt). The device's Wi-Fi address is
 * a loopback one and -Dzendalia.printer.port points printer connections at the stand-in's port, so nothing
 * leaves 127.0.0.0/8. Native graphics: the logo store checks a picked image's PNG type and size as Android decodes them.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrintingJobsTest {
    companion object {
        @BeforeClass @JvmStatic fun up() {
            AppDriver.startStub()
            AppDriver.stub.storage.trustByDefault()      // before the app builds its clients: the custom logo is uploaded over HTTPS
        }
    }

    private val printer = StubPrinter().start()

    @After fun down() {
        System.clearProperty("zendalia.printer.port")
        printer.shutdown()
    }

    /** Owner in the main shell → 管理 → 文字打印, on a Wi-Fi network whose address is 127.0.0.2/24. */
    private fun AppDriver.printerPage(phone: String): PrinterActivity {
        System.setProperty("zendalia.printer.port", printer.port.toString())
        ownerInMainShell(phone)
        val connectivity = shadowOf(current.getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(70)
        connectivity.addNetwork(
            network,
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
        )
        connectivity.setNetworkCapabilities(
            network,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) },
        )
        connectivity.setLinkProperties(network, LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName("127.0.0.2"), 24)) })
        click("管理")
        click("文字打印")
        return follow() as PrinterActivity
    }

    private fun AppDriver.tap(tag: String) {
        (views().firstOrNull { it.tag == tag } ?: error("no view tagged $tag: ${texts()}")).performClick()
        settle { false }
    }

    /** Adds the stand-in through 手动输入 IP and waits until it is saved as the default printer. */
    private fun AppDriver.addByAddress() {
        click("手动输入 IP")
        type("例如 192.168.1.100", "127.0.0.1")
        tap("printer.ip.connect")
        assertTrue(waitFor("已连接并保存到本机"))
    }

    @Test fun k1_findAndSavePrinter() {
        val app = AppDriver()
        val page = app.printerPage("13800000101")
        assertTrue(app.waitFor("本机 IP：127.0.0.2"))
        app.click("扫描局域网")
        app.settle(20) { app.shows("设为默认") }
        assertTrue(app.shows("POS-80"))
        app.tap("printer.select.127.0.0.1")
        assertTrue(app.waitFor("已连接并保存到本机"))
        assertTrue(app.shows("默认"))
        // Saved on this device: the page opened again lists it from its store.
        app.current = Robolectric.buildActivity(PrinterActivity::class.java, page.intent).setup().get()
        assertTrue(app.waitFor("已保存 1 台打印机"))
        assertTrue(app.shows("127.0.0.1"))
    }

    @Test fun k2_removeSavedPrinter() {
        val app = AppDriver()
        app.printerPage("13800000102")
        app.addByAddress()
        app.click("删除")
        app.click("删除")
        assertTrue(app.waitFor("已保存 0 台打印机"))
        assertTrue(app.shows("暂无保存的打印机"))
        assertFalse(app.shows("127.0.0.1"))
    }

    @Test fun k3_setPaperWidth() {
        val app = AppDriver()
        app.printerPage("13800000103")
        app.addByAddress()
        app.tap("printer.paper.127.0.0.1")
        app.tap("printer.paper.80")
        app.tap("printer.paper.save")
        assertTrue(app.waitFor("打印纸宽度已保存：80 mm"))
        assertTrue(app.shows("80 mm  ›"))
    }

    @Test fun k4_editPrintedContent() {
        val app = AppDriver()
        app.printerPage("13800000104")
        app.addByAddress()
        app.click("打印内容")
        app.tap("printer.content.shop")
        app.views().filterIsInstance<EditText>().single { it.tag == "printer.content.input" }.setText("城东蛋铺")
        app.tap("printer.content.save")
        assertTrue(app.waitFor("打印内容已更新"))
        assertTrue(app.shows("城东蛋铺"))
        // The next page printed carries the new shop name.
        app.click("测试打印")
        val job = printer.awaitJobs(1).single()
        assertTrue(printer.text(job).contains("城东蛋铺"))
    }

    @Test fun k5_setPrintedLogo() {
        val app = AppDriver()
        app.printerPage("13800000105")
        app.addByAddress()
        app.click("打印内容")
        app.tap("printer.logo.edit")
        val sheet = ShadowDialog.getLatestDialog()
        // 自定义图片 with no image yet opens the picker; its own sheet closes, the logo sheet stays.
        app.tap("printer.logo.custom")
        app.pickImage("logo")
        val inSheet = { tag: String -> app.all(sheet.window!!.decorView).single { it.tag == tag } }
        (inSheet("printer.logo.width") as EditText).setText("30")
        inSheet("printer.logo.save").performClick()
        assertTrue(app.waitFor("品牌Logo已保存并同步"))
        val saved = app.stub.table("printerLogos").values.single { (it["version"] as Number).toLong() > 0 && it["widthMm"] == 30L }
        assertEquals("CUSTOM", saved["source"])
        val file = app.stub.table("files").getValue(saved["fileKey"] as String)
        assertEquals("ACTIVE", file["status"])
        assertEquals(file["objectHash"], saved["objectHash"])
        // The test page carries the logo's raster image (GS v 0) before the text.
        app.click("测试打印")
        val job = printer.awaitJobs(1).single()
        assertTrue((0 until job.size - 2).any { job[it] == 0x1d.toByte() && job[it + 1] == 0x76.toByte() && job[it + 2] == 0x30.toByte() })
    }

    @Test fun k6_printTestPage() {
        val app = AppDriver()
        app.printerPage("13800000106")
        app.addByAddress()
        app.click("测试打印")
        assertTrue(app.waitFor("已出纸"))
        app.click("已出纸")
        assertTrue(app.waitFor("测试打印成功"))
        val job = printer.awaitJobs(1).single()
        assertArrayEquals(byteArrayOf(0x1b, 0x40), job.copyOfRange(0, 2))
        assertTrue(printer.text(job).contains("一号蛋铺"))
    }

    /** A wrong address or paper width is refused with its message, and nothing is saved or sent. */
    @Test fun k_wrongAddressOrPaperWidthIsRefused() {
        val app = AppDriver()
        app.printerPage("13800000107")
        app.click("手动输入 IP")
        app.type("例如 192.168.1.100", "192.168.1.300")
        app.tap("printer.ip.connect")
        assertTrue(app.shows("请输入正确的 IP 地址"))
        app.type("例如 192.168.1.100", "127.0.0.1")
        app.tap("printer.ip.connect")
        assertTrue(app.waitFor("已连接并保存到本机"))
        app.tap("printer.paper.127.0.0.1")
        app.tap("printer.paper.0")
        app.type("40–120", "200")
        app.tap("printer.paper.save")
        assertTrue(app.waitFor("纸张宽度请输入40–120mm的整数"))
        assertTrue(printer.jobs.isEmpty())
    }
}
