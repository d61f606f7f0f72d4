package com.zendalia.deviceinfo.jobs

import com.zendalia.deviceinfo.AppDriver
import com.zendalia.deviceinfo.gpsFix
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.zendalia.deviceinfo.MainActivity
import com.zendalia.deviceinfo.ZendaLiaApplication
import com.zendalia.deviceinfo.stub.Rec
import com.zendalia.deviceinfo.stub.dec
import com.zendalia.deviceinfo.stub.yuan
import com.zendalia.deviceinfo.ui.FlashMessageOverlay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.util.UUID

/** Area F: purchase runs on the Purchase tab (进货), each job driven from SplashActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PurchaseJobsTest {
    companion object {
        @BeforeClass @JvmStatic
        fun up() = AppDriver.startStub()
    }

    private fun id(answer: String, field: String) = Regex("\"$field\":\"([^\"]+)\"").find(answer)!!.groupValues[1]

    /**
     * What the owner set up before the purchase page (other areas' jobs), made at the stand-in: a ready store
     * with its business day open and today's prices, and [suppliers] purchase customers with a purchase planned
     * for each; then the owner logs in and opens the Purchase tab.
     */
    private fun AppDriver.purchasePage(phone: String, vararg suppliers: String): MainActivity {
        val token = registerOwner(phone)
        openStore(token, "进货蛋铺", phone)
        val userId = stub.sessions.getValue(token).userId
        api("POST", "/api/v1/store/business-processes/start", """{"clientRequestId":"${UUID.randomUUID()}"}""", token)
        api("POST", "/api/v1/store/daily-prices",
            """{"clientRequestId":"${UUID.randomUUID()}","purchasePrice":"100","deliveryPrice":"120","retailPrice":"130"}""", token)
        suppliers.forEach { name ->
            val customer = id(api("POST", "/api/v1/store/customers", """{"customerType":"PURCHASE","name":"$name"}""", token), "id")
            api("POST", "/api/v1/store/customer-purchase-tasks",
                """{"customerId":"$customer","assignedUserId":"$userId","estimatedBoxes":5}""", token)
        }
        val main = login(phone) as MainActivity
        click("进货")
        return main
    }

    /** The last flash message the main shell showed (its text stays after the message hides). */
    private fun AppDriver.flash(): String =
        all(current.window.decorView).filterIsInstance<FlashMessageOverlay>().single().let { overlay ->
            ((overlay.getChildAt(0) as ViewGroup).getChildAt(1) as TextView).text.toString()
        }

    /** Types into the first field after the label [label] (the app's number fields carry no hint). */
    private fun AppDriver.typeAfter(label: String, value: String) = fieldAfter(label).setText(value)

    private fun AppDriver.fieldAfter(label: String): EditText {
        val shown = views()
        val at = shown.indexOfFirst { it is TextView && it !is EditText && it.text.toString() == label }
        check(at >= 0) { "no \"$label\" on screen: ${texts()}" }
        return shown.drop(at).first { it is EditText } as EditText
    }

    /** F3 through the app: the owner starts a purchase run carrying [empties] empty boxes and [cash] yuan. */
    private fun AppDriver.startRun(empties: String = "8", cash: String = "300") {
        // The start waits for the store's realtime connection, which the app's service keeps.
        val realtime = (current.application as ZendaLiaApplication).appContainer.storeRealtimeRepository
        val business = stub.table("processes").values.last { it["status"] == "RUNNING" }["processKey"] as String
        settle(30) { runServices(); realtime.isRealtimeConnectedForBusiness(business) }
        click("开始进货")
        check(waitFor("携带空箱")) { texts() }
        typeAfter("携带空箱", empties)
        typeAfter("携带现金", cash)
        click("开始进货")
        check(waitFor("结束进货")) { texts() + flash() }
    }

    private fun AppDriver.run(phone: String): Rec =
        stub.table("tasks").values.single { it["taskType"] == "PURCHASE" && it["assignedUserId"] == userOf(phone) }

    private fun AppDriver.userOf(phone: String): String =
        stub.sessions.values.first { stub.table("users")[it.userId]?.get("phone").toString().endsWith(phone) }.userId

    @Test
    fun f1_viewWorklist() {
        val app = AppDriver()
        app.purchasePage("13500000001", "王家蛋场", "赵家蛋场")
        assertTrue(app.waitFor("王家蛋场"))
        assertTrue(app.shows("赵家蛋场"))
        assertTrue(app.shows("5箱"))
        assertEquals(2, app.stub.table("purchaseTasks").values.count { it["assignedUserId"] == app.userOf("13500000001") && it["status"] == "PENDING" })
        app.click("已完成")
        assertTrue(app.waitFor("暂无"))
        assertTrue(!app.shows("王家蛋场"))
    }

    @Test
    fun f3_startRun() {
        gpsFix()
        val app = AppDriver()
        app.purchasePage("13500000003", "李家蛋场")
        app.startRun("8", "300")
        assertTrue(app.shows("8 个"))
        assertTrue(app.shows("300 元"))
        val run = app.run("13500000003")
        assertEquals("IN_PROGRESS", run["status"])
        assertEquals(8L, run["carriedEmptyBoxes"])
        assertEquals("300.00", run["carriedCashAmount"])
    }

    /** F5 through the app: releases [boxes] empty boxes to [supplier], with a prepayment the runner pays in cash. */
    private fun AppDriver.release(supplier: String, boxes: String, prepayment: String? = null, payer: String = "随车现金") {
        click("待进货")
        check(waitFor(supplier)) { texts() }
        click("放空箱")
        check(waitFor("确认放空箱")) { texts() + flash() }
        typeAfter("放空箱数", boxes)
        if (prepayment != null) {
            click("预付")
            typeAfter("预付金额", prepayment)
            click(payer)
        }
        click("确认放空箱")
        check(waitFor("待收货")) { texts() }
        check(flash() == "放空箱已完成") { flash() }
    }

    @Test
    fun f5_releaseEmptyBoxes() {
        gpsFix()
        val app = AppDriver()
        app.purchasePage("13500000005", "孙家蛋场")
        app.startRun("8", "300")
        app.release("孙家蛋场", "6", prepayment = "100")
        assertTrue(app.waitFor("付款人：随车现金 · 已放空箱 6 个"))
        assertTrue(app.shows("¥100.00"))
        assertTrue(app.shows("剩余空箱"))
        assertTrue(app.shows("2 个"))
        val release = app.stub.table("releases").values.single { it["taskKey"] == app.run("13500000005")["taskKey"] }
        assertEquals(6L, release["emptyBoxes"])
        assertEquals("100.00", release["prepaymentAmount"])
        assertEquals("CARRIER", release["prepaymentPayer"])
        assertEquals(2L, app.run("13500000005")["carriedEmptyBoxes"])
    }
    @Test
    fun f4_temporaryBalance() {
        gpsFix()
        val app = AppDriver()
        app.purchasePage("13500000004", "周家蛋场")
        app.startRun("8", "300")
        app.click("临时收支")
        assertTrue(app.waitFor("用途（必填）"))
        app.click("支出")
        app.type("请输入用途", "过路费")
        app.type("请输入金额", "20")
        app.click("确定")
        assertTrue(app.waitFor("用途：过路费"))
        assertTrue(app.shows("临时支出"))
        assertTrue(app.shows("280 元"))
        val run = app.run("13500000004")
        val balance = app.stub.table("taskBalances").values.single { it["taskKey"] == run["taskKey"] }
        assertEquals(listOf("EXPENSE", "过路费", "20.00"), listOf(balance["type"], balance["purpose"], balance["amount"]))
    }

    @Test
    fun f12_confirmCashPrepayment() {
        gpsFix()
        val app = AppDriver()
        app.purchasePage("13500000012", "吴家蛋场")
        app.startRun("8", "300")
        app.release("吴家蛋场", "6", prepayment = "100")
        app.click("确认预付")
        assertTrue(app.waitFor("确认已用现金向吴家蛋场付款 ¥100.00？"))
        app.click("确定")
        assertTrue(app.waitFor("暂无待付款客户"))
        assertEquals("现金付款已确认", app.flash())
        assertTrue(app.shows("200 元"))
        val run = app.run("13500000012")
        assertEquals("200.00", run["carriedCashAmount"])
        assertEquals("SUCCEEDED", app.stub.table("releases").values.single { it["taskKey"] == run["taskKey"] }["prepaymentStatus"])
    }

    @Test
    fun f13_cancelPrepayment() {
        gpsFix()
        val app = AppDriver()
        app.purchasePage("13500000013", "郑家蛋场")
        app.startRun("8", "300")
        app.release("郑家蛋场", "6", prepayment = "100")
        app.click("取消付款")
        assertTrue(app.waitFor("确定取消郑家蛋场的付款 100.00 元吗？"))
        app.click("确定")
        assertTrue(app.waitFor("暂无待付款客户"))
        assertEquals("付款已取消", app.flash())
        val run = app.run("13500000013")
        assertEquals("FAILED", app.stub.table("releases").values.single { it["taskKey"] == run["taskKey"] }["prepaymentStatus"])
        assertEquals("0.00", run.dec("reservedCash").yuan())
    }

    @Test
    fun f7_receiveGoods() {
        gpsFix()
        val app = AppDriver()
        app.purchasePage("13500000007", "冯家蛋场")
        app.startRun("8", "300")
        app.release("冯家蛋场", "6")
        app.click("收货")
        assertTrue(app.waitFor("确认收货"))
        app.typeAfter("收货箱数", "3")
        app.typeAfter("本次实付", "300")
        app.click("随车现金")
        app.click("下一步")
        assertTrue(app.waitFor("核对差额"))
        app.click("确认收货")
        assertTrue(app.waitFor("收货款"))
        assertEquals("收货已完成", app.flash())
        assertTrue(app.shows("3 箱"))
        val receipt = app.stub.table("purchaseReceipts").values.single { it["taskKey"] == app.run("13500000007")["taskKey"] }
        assertEquals(listOf(3L, 3L, "300.00", "CARRIER"),
            listOf(receipt["receivedBoxes"], receipt["returnedEmptyBoxes"], receipt["paymentAmount"], receipt["paymentPayer"]))
        assertEquals(3L, app.run("13500000007")["carriedGoodsBoxes"])
    }

    @Test
    fun f6_changeReleasedBoxes() {
        gpsFix()
        val app = AppDriver()
        app.purchasePage("13500000006", "陈家蛋场")
        app.startRun("8", "300")
        app.release("陈家蛋场", "6")
        app.click("更多")
        app.click("修改放空箱")
        assertTrue(app.waitFor("当前放空箱 6 个，最多可改为 8 个"))
        app.typeAfter("放空箱数", "4")
        app.click("保存")
        app.settle { app.shows("本次放空箱") && app.shows("4 个") }
        assertTrue(app.shows("剩余空箱"))
        val run = app.run("13500000006")
        assertEquals(4L, app.stub.table("releases").values.single { it["taskKey"] == run["taskKey"] }["emptyBoxes"])
        assertEquals(4L, run["carriedEmptyBoxes"])
        assertEquals("放空箱数已修改", app.flash())
    }

    @Test
    fun f9_cancelCustomerTask() {
        gpsFix()
        val app = AppDriver()
        app.purchasePage("13500000009", "褚家蛋场")
        app.startRun("8", "300")
        app.release("褚家蛋场", "6")
        app.click("取消")
        assertTrue(app.waitFor("取消进货"))
        app.typeAfter("退回空箱", "6")
        app.click("下一步")
        assertTrue(app.waitFor("已全部退回，无需处理差额"))
        app.click("确认取消")
        app.settle { !app.shows("褚家蛋场") || app.shows("已完成") && app.flash() != "放空箱已完成" }
        val run = app.run("13500000009")
        val cancellation = app.stub.table("purchaseCancellations").values.single { it["taskKey"] == run["taskKey"] }
        assertEquals(listOf("PENDING_RECEIPT", 6L), listOf(cancellation["sourceType"], cancellation["returnedEmptyBoxes"]))
        assertEquals("CANCELLED", app.stub.table("releases").values.single { it["taskKey"] == run["taskKey"] }["status"])
        assertEquals(8L, run["carriedEmptyBoxes"])
        assertTrue(app.waitFor("暂无待收货客户"))
        assertEquals("已取消进货", app.flash())
    }

    @Test
    fun f10_reorderCustomers() {
        val app = AppDriver()
        app.purchasePage("13500000010", "卫家蛋场", "蒋家蛋场")
        assertTrue(app.waitFor("蒋家蛋场"))
        assertTrue(app.texts().indexOf("卫家蛋场") < app.texts().indexOf("蒋家蛋场"))
        app.click("更多")
        app.click("上移")
        assertEquals("已上移", app.flash())
        assertTrue(app.texts().indexOf("蒋家蛋场") < app.texts().indexOf("卫家蛋场"))
        // The order is the runner's own: nothing is written to the stand-in.
        assertEquals(listOf("PENDING", "PENDING"), app.stub.table("purchaseTasks").values
            .filter { it["assignedUserId"] == app.userOf("13500000010") }.map { it["status"] })
    }
    @Test
    fun f7_receiptPaidBeyondCarriedCashIsRefused() {
        gpsFix()
        val app = AppDriver()
        app.purchasePage("13500000017", "沈家蛋场")
        app.startRun("8", "300")
        app.release("沈家蛋场", "6")
        app.click("收货")
        assertTrue(app.waitFor("确认收货"))
        app.typeAfter("收货箱数", "6")
        app.typeAfter("本次实付", "600")
        app.click("随车现金")
        app.click("确认收货")
        assertEquals("随车现金不足", app.fieldAfter("本次实付").error?.toString())
        assertTrue(app.shows("确认收货"))
        assertTrue(app.stub.table("purchaseReceipts").values.none { it["taskKey"] == app.run("13500000017")["taskKey"] })
    }

    @Test
    fun f16_finishRun() {
        gpsFix()
        val app = AppDriver()
        app.purchasePage("13500000016", "韩家蛋场")
        app.startRun("8", "300")
        app.click("结束进货")
        assertTrue(app.waitFor("交接总览"))
        assertTrue(app.shows("空箱 8 个 · 现金 ¥300.00"))
        app.click("确认交接")
        assertTrue(app.waitFor("开始进货"))
        assertEquals("进货已结束", app.flash())
        assertEquals("PENDING_REVIEW", app.run("13500000016")["status"])
    }

    @Test
    fun f16_stopWithCustomerNotYetReceivedIsRefused() {
        gpsFix()
        val app = AppDriver()
        app.purchasePage("13500000026", "杨家蛋场")
        app.startRun("8", "300")
        app.release("杨家蛋场", "6")
        app.click("结束进货")
        assertTrue(app.waitFor("进货还有未完成事项"))
        assertTrue(app.shows("请先处理以上事项，再结束进货"))
        app.click("确认交接")
        assertTrue(app.shows("交接总览"))
        assertEquals("IN_PROGRESS", app.run("13500000026")["status"])
    }
}
