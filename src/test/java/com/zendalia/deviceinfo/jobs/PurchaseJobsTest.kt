/*
 * Robolectric tests that run the Purchase tab end to end against a stub backend, with each test
 * first building its data over the API. purchasePage sets up a store with an open business day,
 * today's prices and optional suppliers with planned tasks, then logs in and opens the tab.
 * startRun waits for the store's realtime connection before filling in the start form. release and
 * receive drive the release and receipt sheets, reading number fields by the label placed before
 * them. Most tests call gpsFix, start a run with 8 empties and 300 yuan, act through the UI and
 * then check both the screen and the stub's tables (tasks, releases, purchaseReceipts, customers),
 * using run() and userOf() to find the rows.
 */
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
import com.zendalia.deviceinfo.ui.PurchaseEmptyBoxReleaseSheet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.util.UUID

/** Area F: purchase runs on the Purchase tab (进货), each job driven from SplashActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PurchaseJobsTest {
    /**
     * The stub starts once before any test in the class, and every test shares it, so each test
     * uses its own phone number to keep its rows apart.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun up() = AppDriver.startStub()
    }

    /**
     * Returns the first string value of "field" found anywhere in the JSON text, e.g. field "id"
     * in {"id":"c1","name":"x"} gives "c1"; `!!` fails if the field is absent or not a quoted
     * string.
     */
    private fun id(answer: String, field: String) = Regex("\"$field\":\"([^\"]+)\"").find(answer)!!.groupValues[1]

    /**
     * What the owner set up before the purchase page (other areas' jobs), made at the stand-in: a ready store
     * with its business day open and today's prices, and [suppliers] purchase customers with a purchase planned
     * for each; then the owner logs in and opens the Purchase tab.
     */
    private fun AppDriver.purchasePage(phone: String, vararg suppliers: String, unplanned: String? = null, paidByTransfer: Boolean = false): MainActivity {
        // The token from registration is the bearer for every setup call below.
        val token = registerOwner(phone)
        openStore(token, "进货蛋铺", phone)
        // Tasks are assigned to the owner's own user id, taken from the stub's session for the
        // token.
        val userId = stub.sessions.getValue(token).userId
        // Opening the business process starts the business day; the random clientRequestId keeps
        // each call distinct.
        api("POST", "/api/v1/store/business-processes/start", """{"clientRequestId":"${UUID.randomUUID()}"}""", token)
        // Prices go as decimal strings: purchase 100, delivery 120, retail 130.
        api("POST", "/api/v1/store/daily-prices",
            """{"clientRequestId":"${UUID.randomUUID()}","purchasePrice":"100","deliveryPrice":"120","retailPrice":"130"}""", token)
        suppliers.forEach { name ->
            // With [paidByTransfer], each supplier also has its bank details on file (a payment method besides cash).
            val profile = if (!paidByTransfer) "" else ""","initialProfile":{"paymentMethods":[{"method":"OTHER","payeeName":"$name",""" +
                """"paymentInformation":"农业银行 6228 0002","qrFileKey":""}]}"""
            // The profile fragment is spliced in right after the name inside the customer object,
            // so without paidByTransfer the body carries only the type and name.
            val customer = id(api("POST", "/api/v1/store/customers", """{"customerType":"PURCHASE","name":"$name"$profile}""", token), "id")
            // Each planned task estimates 5 boxes, which the worklist shows as "5箱".
            api("POST", "/api/v1/store/customer-purchase-tasks",
                """{"customerId":"$customer","assignedUserId":"$userId","estimatedBoxes":5}""", token)
        }
        // This customer gets no task, so it appears only through the tab's quick-add search.
        if (unplanned != null) api("POST", "/api/v1/store/customers", """{"customerType":"PURCHASE","name":"$unplanned"}""", token)
        // The cast fails if login does not land on MainActivity.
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
        // Views are taken once, in the order views() lists them, so the label index and the field
        // search use the same list.
        val shown = views()
        // EditTexts are TextViews too, so they are excluded; the label must match the whole text
        // exactly.
        val at = shown.indexOfFirst { it is TextView && it !is EditText && it.text.toString() == label }
        check(at >= 0) { "no \"$label\" on screen: ${texts()}" }
        // Takes the first EditText at or after the label; the lookup depends on the field coming
        // after its label in that order.
        return shown.drop(at).first { it is EditText } as EditText
    }

    /** F3 through the app: the owner starts a purchase run carrying [empties] empty boxes and [cash] yuan. */
    private fun AppDriver.startRun(empties: String = "8", cash: String = "300") {
        // The start waits for the store's realtime connection, which the app's service keeps.
        val realtime = (current.application as ZendaLiaApplication).appContainer.storeRealtimeRepository
        // Uses the last RUNNING process in the stub's processes table, i.e. the business day
        // opened in purchasePage.
        val business = stub.table("processes").values.last { it["status"] == "RUNNING" }["processKey"] as String
        // Runs pending services on every pass, up to 30 rounds, until the repository reports a
        // realtime connection for that business.
        settle(30) { runServices(); realtime.isRealtimeConnectedForBusiness(business) }
        // The first click opens the start form and the second, with the same label, submits it.
        click("开始进货")
        check(waitFor("携带空箱")) { texts() }
        typeAfter("携带空箱", empties)
        typeAfter("携带现金", cash)
        click("开始进货")
        // "结束进货" appears only once the run has started; a failure reports the screen texts plus
        // the last flash.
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
        // The completed list is empty because nothing has been received yet.
        assertTrue(app.waitFor("暂无"))
        assertTrue(!app.shows("王家蛋场"))
    }

    @Test
    fun f2_quickAddCustomerForToday() {
        val app = AppDriver()
        app.purchasePage("13590000002", unplanned = "钱记蛋场")
        app.click("添加客户")
        app.type("输入客户名称搜索", "钱记")
        // "尚未发起" marks a customer with no task yet today.
        assertTrue(app.waitFor("尚未发起"))
        app.click("发起任务")
        assertTrue(app.waitFor("发起进货任务？"))
        // The second "发起任务" confirms the dialog that the first click opened.
        app.click("发起任务")
        assertTrue(app.waitFor("钱记蛋场"))
        assertTrue(app.shows("1箱"))
        val customer = app.stub.table("customers").values.single { it["name"] == "钱记蛋场" }
        val task = app.stub.table("purchaseTasks").values.single { it["customerId"] == customer["id"] }
        // A quick-added task is pending, assigned to the runner and estimated at 1 box.
        assertEquals(listOf("PENDING", app.userOf("13590000002"), 1L), listOf(task["status"], task["assignedUserId"], task["estimatedBoxes"]))
    }

    @Test
    fun f3_startRun() {
        // gpsFix comes before the run starts, so every test that starts a run calls it first.
        gpsFix()
        val app = AppDriver()
        app.purchasePage("13500000003", "李家蛋场")
        app.startRun("8", "300")
        assertTrue(app.shows("8 个"))
        assertTrue(app.shows("300 元"))
        val run = app.run("13500000003")
        assertEquals("IN_PROGRESS", run["status"])
        assertEquals(8L, run["carriedEmptyBoxes"])
        // Cash is stored as a two-decimal string, so 300 becomes "300.00".
        assertEquals("300.00", run["carriedCashAmount"])
    }

    /** F5 through the app: releases [boxes] empty boxes to [supplier], with a prepayment the runner pays in cash. */
    private fun AppDriver.release(supplier: String, boxes: String, prepayment: String? = null, payer: String = "随车现金") {
        // Releasing starts from the 待进货 list, which has to show the supplier.
        click("待进货")
        check(waitFor(supplier)) { texts() }
        click("放空箱")
        check(waitFor("确认放空箱")) { texts() + flash() }
        typeAfter("放空箱数", boxes)
        // Without a prepayment, the sheet is confirmed with only the box count.
        if (prepayment != null) {
            click("预付")
            typeAfter("预付金额", prepayment)
            // The default payer 随车现金 is stored as prepaymentPayer "CARRIER".
            click(payer)
        }
        click("确认放空箱")
        // After a release the supplier moves to 待收货, and the flash must be the release message.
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
    /** The release sheet's location card sets the supplier's location to the current fix. */
    @Test
    fun f5_setSupplierLocationFromRelease() {
        gpsFix()
        val app = AppDriver()
        app.purchasePage("13500000025", "蒋家蛋场")
        app.startRun("8", "300")
        app.click("待进货")
        check(app.waitFor("蒋家蛋场")) { app.texts() }
        app.click("放空箱")
        // A second fix is given after the sheet opens, so its location card has a current position
        // to offer.
        gpsFix()
        check(app.waitFor("设为客户定位")) { app.texts() }
        app.click("设为客户定位")
        app.click("确认设置")
        // Waits until the stub's customer row holds a location before reading it.
        app.settle { app.customerNamed("蒋家蛋场")["location"] != null }
        val location = app.customerNamed("蒋家蛋场")["location"] as Map<*, *>
        // The latitude is compared as text with six decimals.
        assertEquals("31.230400", location["latitude"].toString())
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
        // Waits until both the label and the new count are on screen.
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
        // && binds tighter than ||: the wait ends when the supplier is gone, or when the completed
        // list shows and the flash has moved past the release message.
        app.settle { !app.shows("褚家蛋场") || app.shows("已完成") && app.flash() != "放空箱已完成" }
        val run = app.run("13500000009")
        val cancellation = app.stub.table("purchaseCancellations").values.single { it["taskKey"] == run["taskKey"] }
        // The cancellation is recorded from the pending-receipt stage, the release is CANCELLED
        // and the carried empties go back to 8.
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
        // Suppliers first list in creation order, and 上移 on the second moves it above the first.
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

    /** Waits for [text], failing with what the screen shows instead. */
    private fun AppDriver.sees(text: String) = waitFor(text).let { assertTrue("\"$text\" not in ${texts()} / ${flash()}", it) }

    /**
     * `single` fails unless exactly one customer has this name.
     */
    private fun AppDriver.customerNamed(name: String): Rec = stub.table("customers").values.single { it["name"] == name }

    @Test
    fun f8_editSupplierPaymentWhileReleasing() {
        gpsFix()
        val app = AppDriver()
        app.purchasePage("13590000008", "何家蛋场")
        app.startRun("8", "300")
        app.click("待进货")
        app.sees("何家蛋场")
        app.click("放空箱")
        app.sees("确认放空箱")
        app.typeAfter("放空箱数", "6")
        app.click("预付")
        app.typeAfter("预付金额", "100")
        // Choosing 店铺付款 leads to the payment-method step, where a text-only method is added.
        app.click("店铺付款")
        app.click("下一步")
        app.sees("请选择收款方式；未设置的可直接添加收款资料。")
        app.click("添加其他")
        app.sees("添加其他方式")
        app.click("文字方式")
        app.type("例如：银行转账、云闪付", "银行转账")
        app.type("与收款账户的实名一致", "何大山")
        app.type("填写账号、开户行或其他付款说明", "工商银行 6222 0001")
        app.click("保存并选用")
        // The editor closes back onto the release sheet, which now shows the saved method, chosen.
        val sheet = ShadowDialog.getShownDialogs().filterIsInstance<PurchaseEmptyBoxReleaseSheet>().single()
        fun sheetTexts() = app.all(sheet.window!!.decorView).filter { it.isShown }.filterIsInstance<TextView>().map { it.text.toString() }
        // Waits until the sheet shows the saved account text.
        app.settle { "工商银行 6222 0001" in sheetTexts() }
        assertTrue(sheetTexts().toString(), sheetTexts().containsAll(listOf("店铺付款", "银行转账", "何大山", "工商银行 6222 0001")))
        // The customer must hold exactly one additional payment method, with the typed name, payee
        // and account text.
        val method = (app.customerNamed("何家蛋场")["additionalPaymentMethods"] as List<*>).single() as Map<*, *>
        assertEquals(listOf("银行转账", "何大山", "工商银行 6222 0001"),
            listOf(method["name"], method["payeeName"], method["paymentInformation"]))
    }

    @Test
    fun f11_changePaymentMethod() {
        gpsFix()
        val app = AppDriver()
        // paidByTransfer puts an OTHER method on file, so switching away from cash is possible.
        app.purchasePage("13590000011", "吕家蛋场", paidByTransfer = true)
        app.startRun("8", "300")
        app.release("吕家蛋场", "6", prepayment = "100")
        app.click("修改付款方式")
        app.sees("收款方式：现金")
        app.click("其他")
        app.settle { app.flash() == "付款方式已修改" }
        assertEquals("付款方式已修改", app.flash())
        app.sees("其他")
        val run = app.run("13590000011")
        val release = app.stub.table("releases").values.single { it["taskKey"] == run["taskKey"] }
        assertEquals("OTHER", release["prepaymentMethod"])
        // The change gives its payment window back: the stand-in's lock goes, and the next payment action may start.
        app.settle { app.stub.table("paymentLocks")[release["storeId"]] == null }
        assertEquals(null, app.stub.table("paymentLocks")[release["storeId"]])
        app.click("修改付款方式")
        app.sees("收款方式：其他")
        app.click("现金")
        // Reads the release record fetched above and waits until the confirm button is on screen.
        app.settle { release["prepaymentMethod"] == "CASH" && app.shows("确认预付") }
        app.click("确认预付")
        app.sees("确认已用现金向吕家蛋场付款 ¥100.00？")
        app.click("确定")
        app.sees("暂无待付款客户")
        assertEquals("现金付款已确认", app.flash())
        // The second switch, back to cash, then confirming leaves CASH and SUCCEEDED on the
        // release.
        assertEquals(listOf("CASH", "SUCCEEDED"), listOf(release["prepaymentMethod"], release["prepaymentStatus"]))
    }

    /** F7 through the app: receives [boxes] boxes from [supplier], paid [paid] yuan from the run's cash. */
    private fun AppDriver.receive(boxes: String, paid: String) {
        // Same steps as the receipt test: boxes, amount, payer, then the difference check and
        // confirm.
        click("收货")
        check(waitFor("确认收货")) { texts() }
        typeAfter("收货箱数", boxes)
        typeAfter("本次实付", paid)
        click("随车现金")
        click("下一步")
        check(waitFor("核对差额")) { texts() }
        click("确认收货")
        check(waitFor("收货款")) { texts() }
    }

    @Test
    fun f14_modifyReceiptPayment() {
        gpsFix()
        val app = AppDriver()
        app.purchasePage("13590000014", "施家蛋场")
        app.startRun("8", "300")
        app.release("施家蛋场", "6")
        app.receive("3", "300")
        app.click("更多")
        app.click("修改金额")
        app.sees("修改付款")
        app.typeAfter("本次实付", "250")
        app.click("下一步")
        app.sees("店铺少付 ¥50.00")
        app.click("记入欠账")
        app.click("确认修改")
        app.sees("¥250.00")
        val receipt = app.stub.table("purchaseReceipts").values.single { it["taskKey"] == app.run("13590000014")["taskKey"] }
        assertEquals(listOf(3L, "250.00", "LEDGER"), listOf(receipt["receivedBoxes"], receipt["paymentAmount"], receipt["amountHandling"]))
        assertEquals("-50.00", app.customerNamed("施家蛋场")["amountBalance"])
        assertEquals("250.00", app.run("13590000014").dec("reservedCash").yuan())
    }

    @Test
    fun f14_addDepositToReceipt() {
        gpsFix()
        val app = AppDriver()
        app.purchasePage("13590000024", "金家蛋场")
        app.startRun("8", "300")
        app.release("金家蛋场", "6")
        app.receive("3", "200")
        app.click("更多")
        app.click("添加押金")
        app.sees("本次添加押金")
        app.type("请输入本次金额", "50")
        app.click("确认添加押金")
        // The supplier's deposit is paid into the run's cash.
        app.sees("350 元")
        val receipt = app.stub.table("purchaseReceipts").values.single { it["taskKey"] == app.run("13590000024")["taskKey"] }
        assertEquals("50.00", receipt["netDepositAmount"])
        assertEquals("50.00", app.customerNamed("金家蛋场")["depositBalance"])
    }

    @Test
    fun f15_viewCompletedReceipt() {
        gpsFix()
        val app = AppDriver()
        app.purchasePage("13590000015", "张家蛋场")
        app.startRun("8", "300")
        app.release("张家蛋场", "6")
        app.receive("3", "300")
        app.click("确认付款")
        app.click("确定")
        app.click("已完成")
        app.sees("张家蛋场")
        app.click("放空箱 6 个 · 收货 3 箱 · 实付 ¥300.00")
        app.sees("单价")
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("收货箱数", "3 箱", "退回空箱", "3 个", "付款金额", "¥300.00", "现金")))
        val receipt = app.stub.table("purchaseReceipts").values.single { it["taskKey"] == app.run("13590000015")["taskKey"] }
        assertEquals("SETTLED", receipt["paymentStatus"])
    }

    @Test
    fun f8_paymentDetailsWithoutPayeeAreRefused() {
        gpsFix()
        val app = AppDriver()
        app.purchasePage("13590000018", "曹家蛋场")
        app.startRun("8", "300")
        app.click("待进货")
        app.sees("曹家蛋场")
        app.click("放空箱")
        app.sees("确认放空箱")
        app.typeAfter("放空箱数", "6")
        app.click("预付")
        app.typeAfter("预付金额", "100")
        app.click("店铺付款")
        app.click("下一步")
        app.click("添加其他")
        app.sees("添加其他方式")
        app.click("文字方式")
        app.type("填写账号、开户行或其他付款说明", "工商银行 6222 0003")
        app.click("保存并选用")
        app.sees("请填写收款人真实姓名")
        assertTrue(app.shows("添加其他方式"))
        assertEquals(1L, app.customerNamed("曹家蛋场")["profileVersion"])
    }

    @Test
    fun f11_noOtherMethodOnFileIsOffered() {
        gpsFix()
        val app = AppDriver()
        app.purchasePage("13590000021", "严家蛋场")
        app.startRun("8", "300")
        app.release("严家蛋场", "6", prepayment = "100")
        app.click("修改付款方式")
        app.settle { app.flash() == "没有其他可用的付款方式" }
        assertEquals("没有其他可用的付款方式", app.flash())
        assertTrue(!app.shows("收款方式：现金"))
        val run = app.run("13590000021")
        assertEquals("CASH", app.stub.table("releases").values.single { it["taskKey"] == run["taskKey"] }["prepaymentMethod"])
    }
}
