/*
 * Robolectric tests that drive the app's delivery screens through AppDriver against a stubbed
 * backend, then check both what the screen shows and the rows the stub stores. Most setup goes
 * through private AppDriver extensions that build on each other: ownerStore seeds a store by API,
 * pendingDelivery adds a customer and task, readyToDeliver opens the Delivery tab, and startRun,
 * deliverOnCard, awaitingCollection and awaitingPayment move a run to later states. readyToDeliver
 * writes the shared phoneInUse field, and userOf, run and startRun's wait condition read it, so it
 * must run before them in each test. The seeded delivery price of 120 and start values of 20 boxes
 * and 100 change drive the expected numbers.
 */
package com.zendalia.deviceinfo.jobs

import com.zendalia.deviceinfo.AppDriver
import com.zendalia.deviceinfo.gpsFix
import com.zendalia.deviceinfo.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.zendalia.deviceinfo.stub.num
import com.zendalia.deviceinfo.stub.servicePointAccountRecord
import android.content.Intent
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class DeliveryJobsTest {
    companion object {
        /**
         * Starts the stub once for the whole class, before any test runs.
         */
        @BeforeClass @JvmStatic fun up() = AppDriver.startStub()
    }

    /** The key of the store's 银行转账 method (the client takes UUID keys). */
    private val bankTransferKey = "6f1d2c3b-4a59-4e68-8b7a-1c2d3e4f5a6b"

    /**
     * Reads the first "name": value in a JSON reply, quoted or bare, up to the next quote, comma
     * or closing brace; for {"id":"c1","n":3}, field("id") gives c1 and field("n") gives 3. It
     * matches nested objects too, and it throws if the name is absent.
     */
    private fun String.field(name: String): String = Regex("\"$name\":\"?([^\",}]+)").find(this)!!.groupValues[1]

    /** An owner with a ready store and today's price; returns the token and the owner's user id. */
    private fun AppDriver.ownerStore(phone: String): Pair<String, String> {
        // The daily price posted next sets deliveryPrice 120, which the tests' amounts build on: 2
        // boxes give 240 and 3 give 360.
        val token = registerOwner(phone)
        openStore(token, "送货蛋铺", phone)
        api("POST", "/api/v1/store/daily-prices",
            """{"clientRequestId":"${UUID.randomUUID()}","purchasePrice":"100","deliveryPrice":"120","retailPrice":"130"}""", token)
        api("PUT", "/api/v1/store/payment-methods",
            """{"expectedVersion":0,"methods":[{"type":"TEXT","key":"$bankTransferKey","name":"银行转账","paymentInformation":"工行 6222 0001","enabled":true}]}""",
            token)
        // single requires exactly one user row with this phone, so each test registers its own
        // phone number.
        val userId = stub.table("users").values.single { it["phone"] == phone }["id"] as String
        return token to userId
    }

    /** A delivery customer with a pending delivery to the owner; returns the delivery's task key. */
    private fun AppDriver.pendingDelivery(token: String, userId: String, name: String, boxes: Int = 3): String {
        // The customer's contactPhone 13400009999 is what e12_customerDetail later finds on the
        // detail page.
        val customer = api("POST", "/api/v1/store/customers",
            """{"customerType":"DELIVERY","name":"$name","contactName":"李","contactPhone":"13400009999"}""", token)
        // The task is assigned to the owner's own user id, so it shows on that owner's Delivery
        // worklist.
        val task = api("POST", "/api/v1/store/customer-delivery-tasks",
            """{"customerId":"${customer.field("id")}","assignedUserId":"$userId","estimatedBoxes":$boxes,"clientRequestId":"${UUID.randomUUID()}"}""",
            token)
        return task.field("taskKey")
    }

    /**
     * On failure the message lists every text on screen, to show what was there instead.
     */
    private fun AppDriver.sees(text: String, seconds: Int = 8) =
        assertTrue("\"$text\" not in ${texts()}", waitFor(text, seconds))

    /** Clicks the card button [text] of the worklist (the first one on screen, before the bottom tabs). */
    private fun AppDriver.cardAction(text: String, index: Int = 0) {
        // The card's label is often a plain TextView inside a clickable container, so the walk up
        // the parents finds the view that takes the click. index picks among equal labels in
        // screen order, and a missing index throws.
        var view: android.view.View? = views().filterIsInstance<android.widget.TextView>().filter { it.text.toString() == text && it !is android.widget.EditText }[index]
        while (view != null && !view.isClickable) view = view.parent as? android.view.View
        view!!.performClick()
        // A condition that never holds keeps the full settle time, so the page can reload after
        // the click.
        settle(3) { false }
    }

    /** Clicks like [AppDriver.click] but settles only until [until] holds, so a short message is still on screen. */
    private fun AppDriver.tap(text: String, until: () -> Boolean = { false }) {
        // Unlike cardAction, this takes the last matching view, which is the top dialog's button
        // when the page behind shows the same label.
        press(
            views().filterIsInstance<android.widget.TextView>().lastOrNull { it.text.toString() == text && it !is android.widget.EditText }
                ?: error("no \"$text\" on screen: ${texts()}"),
        )
        settle(2, until)
    }

    /** Types [values] into the shown fields in their order on screen. */
    private fun AppDriver.typeInOrder(vararg values: String) {
        // Fields are matched by position, so the screen's field order decides which value lands
        // where. More values than fields throws.
        val fields = views().filterIsInstance<android.widget.EditText>()
        values.forEachIndexed { i, v -> fields[i].setText(v) }
    }

    /**
     * Opens the store's business day for the day; readyToDeliver calls it before adding the
     * delivery.
     */
    private fun AppDriver.openBusiness(token: String) =
        api("POST", "/api/v1/store/business-processes/start", """{"clientRequestId":"${UUID.randomUUID()}"}""", token)

    /** Logs in and opens the Delivery tab; the title's 刷新 reads the worklist (the window of a Robolectric activity is not visible, so the tab's own read on selection does not reach the page). */
    private fun AppDriver.deliveryTab(phone: String): MainActivity {
        // The cast throws if login lands on another activity.
        val shell = login(phone) as MainActivity
        click("送货")
        click("刷新")
        return shell
    }

    /**
     * A task created by API shows on the worklist and stays PENDING while it is only displayed.
     */
    @Test fun e1_worklist() {
        val app = AppDriver()
        val (token, userId) = app.ownerStore("13400000001")
        val key = app.pendingDelivery(token, userId, "东街早餐店")
        app.deliveryTab("13400000001")
        app.sees("东街早餐店")
        assertEquals("PENDING", app.stub.table("deliveryTasks")[key]!!["status"])
    }

    /** From the Delivery tab: 开始送货, the realtime socket the app starts, the preparation sheet, then the refreshed page. */
    private fun AppDriver.startRun(goods: String, change: String) {
        // The first 开始送货 opens the preparation sheet; runServices lets the realtime service the
        // tap starts run before the sheet is awaited.
        tap("开始送货")
        runServices()
        settle { shows("装车货物") }
        // The sheet's first field takes the carried goods boxes and the second the change amount.
        typeInOrder(goods, change)
        tap("开始送货")
        // Waits until the stub has this user's task IN_PROGRESS. userOf reads phoneInUse, so
        // readyToDeliver must have set it first.
        settle { stub.table("tasks").values.any { it["status"] == "IN_PROGRESS" && it["assignedUserId"] == userOf(this) } }
        click("刷新")
    }

    /**
     * Set by readyToDeliver and read by userOf; it is state shared between the helpers within a
     * test.
     */
    private var phoneInUse = ""
    /**
     * Throws unless exactly one user row has phoneInUse.
     */
    private fun userOf(app: AppDriver) = app.stub.table("users").values.single { it["phone"] == phoneInUse }["id"]

    /** A store open for business, with one pending delivery to [customer]; logged in on the Delivery tab. */
    private fun AppDriver.readyToDeliver(phone: String, customer: String, running: Boolean = false): Triple<String, String, String> {
        // Set first, because startRun below resolves the user through userOf.
        phoneInUse = phone
        val (token, userId) = ownerStore(phone)
        openBusiness(token)
        val key = pendingDelivery(token, userId, customer)
        // Gives the device a location fix before the Delivery tab opens.
        gpsFix()
        deliveryTab(phone)
        sees(customer)
        // startRun("20", "100") starts every running test with 20 goods boxes and 100.00 change.
        if (running) startRun("20", "100")
        return Triple(token, userId, key)
    }

    /**
     * The user's single DELIVERY task; it throws if there is none or more than one. The returned
     * map is the stub's own row, which e23 writes to.
     */
    private fun AppDriver.run() = stub.table("tasks").values.single { it["assignedUserId"] == userOf(this) && it["taskType"] == "DELIVERY" }

    @Test fun e2_startRun() {
        val app = AppDriver()
        app.readyToDeliver("13400000002", "西街面馆")
        app.startRun("20", "100")
        app.sees("结束送货")
        app.sees("20")
        val run = app.run()
        assertEquals("IN_PROGRESS", run["status"])
        // Boxes are stored as Long and money as two-decimal strings, so "100" typed becomes
        // "100.00".
        assertEquals(20L, run["carriedGoodsBoxes"])
        assertEquals("100.00", run["carriedChangeAmount"])
    }

    /**
     * Adjusting to 30 goods and 2 empty boxes replaces the carried counts and adds one
     * replenishment entry.
     */
    @Test fun e3_adjustCarriedGoods() {
        val app = AppDriver()
        app.readyToDeliver("13400000003", "南门超市", running = true)
        app.click("补货调整")
        app.typeInOrder("30", "100", "2")
        app.tap("保存初始数据") { app.shows("初始数据已保存") }
        app.sees("30 箱")
        val run = app.run()
        assertEquals(30L, run["carriedGoodsBoxes"])
        assertEquals(2L, run["carriedEmptyBoxes"])
        assertEquals(1, (run["replenishments"] as List<*>).size)
    }

    /**
     * A temporary expense of 30 taken from the 100 change leaves 70: the page shows "70 元" and the
     * run stores 70.00.
     */
    @Test fun e4_temporaryBalance() {
        val app = AppDriver()
        app.readyToDeliver("13400000004", "北门酒家", running = true)
        app.click("临时收支")
        app.type("请输入用途", "加油")
        app.type("请输入金额", "30")
        app.tap("确定") { app.shows("已记录") }
        app.sees("70 元")
        assertEquals("70.00", app.run()["carriedChangeAmount"])
        assertEquals("加油", app.stub.table("taskBalances").values.single { it["taskKey"] == app.run()["taskKey"] }["purpose"])
    }

    /**
     * Delivers 2 of the 20 carried boxes for 240 (2 × 120). The run drops to 18 boxes, and the
     * stub books a collection of 240.00 under the task key.
     */
    @Test fun e6_deliver() {
        val app = AppDriver()
        val (_, _, key) = app.readyToDeliver("13400000006", "河边茶楼", running = true)
        app.cardAction("送货")
        gpsFix()
        app.settle(2) { app.shows("确定送货") }
        app.type("输入送货箱数", "2")
        app.type("输入回收空箱数", "2")
        app.type("输入实收金额", "240")
        app.tap("确定送货") { app.shows("暂无待送货客户") }
        // 20 carried minus 2 delivered gives the "18 箱" shown.
        app.sees("18 箱")
        val delivered = app.stub.table("deliveryTasks")[key]!!
        assertEquals("DELIVERED", delivered["status"])
        val result = delivered["result"] as Map<*, *>
        assertEquals(2L, result["deliveredBoxes"])
        assertEquals("240.00", result["paymentAmount"])
        assertEquals("240.00", app.stub.table("collections").values.single { it["sourceKey"] == key }["amount"])
        // The 已完成 tab then lists the delivered card with its box counts.
        app.click("已完成")
        app.sees("送货 2 箱 · 回空箱 2 个")
        app.sees("河边茶楼")
    }
    /**
     * Moving the second card up swaps the stored order values, and the screen lists 二号客户 before
     * 一号客户.
     */
    @Test fun e8_reorder() {
        val app = AppDriver()
        val (token, userId, first) = app.readyToDeliver("13400000008", "一号客户", running = true)
        val second = app.pendingDelivery(token, userId, "二号客户")
        app.click("刷新")
        app.sees("二号客户")
        // Index 1 picks the second card's 更多; the 上移 tap after it is on the menu that opened.
        app.cardAction("更多", 1)
        app.cardAction("上移")
        // Waits on the stub rather than the screen, because order is the stored field that the
        // move changes.
        app.settle { app.stub.table("deliveryTasks")[second]!!.num("order") < app.stub.table("deliveryTasks")[first]!!.num("order") }
        val names = app.texts().filter { it == "一号客户" || it == "二号客户" }
        assertEquals(listOf("二号客户", "一号客户"), names)
    }

    /**
     * The same move, checking that no failure message appears while the reply is handled.
     */
    @Test fun e8_reorderShowsNoFailure() {
        val app = AppDriver()
        val (token, userId, _) = app.readyToDeliver("13400000018", "一号客户", running = true)
        app.pendingDelivery(token, userId, "二号客户")
        app.click("刷新")
        app.sees("二号客户")
        app.cardAction("更多", 1)
        // The wait ends early if a failure message appears, so the assertion below sees it while
        // it is still on screen.
        app.tap("上移") { app.shows("操作失败") }
        assertFalse(app.shows("操作失败，请重试"))
    }

    /**
     * Cancelling once marks the task CANCELLED with cancellationAction CANCEL_ONCE and empties the
     * worklist.
     */
    @Test fun e9_cancelDelivery() {
        val app = AppDriver()
        val (_, _, key) = app.readyToDeliver("13400000009", "旧城小卖部", running = true)
        app.cardAction("取消送货")
        app.tap("取消本次") { app.shows("已取消本次送货") }
        app.sees("暂无待送货客户")
        assertEquals("CANCELLED", app.stub.table("deliveryTasks")[key]!!["status"])
        assertEquals("CANCEL_ONCE", app.stub.table("deliveryTasks")[key]!!["cancellationAction"])
    }

    /** E6's path: delivers [boxes] boxes for [amount] to the pending card on screen. */
    private fun AppDriver.deliverOnCard(boxes: String, amount: String) {
        cardAction("送货")
        gpsFix()
        settle(2) { shows("确定送货") }
        type("输入送货箱数", boxes)
        // The same count goes to both delivered and returned empty boxes.
        type("输入回收空箱数", boxes)
        type("输入实收金额", amount)
        tap("确定送货") { shows("暂无待送货客户") }
    }

    /** E6 then the 待收款 tab, where the collection of the delivery booked in the app waits. */
    private fun AppDriver.awaitingCollection(phone: String, customer: String): String {
        // The delivery goes through the app's own sheet, so the 待收款 card shows 处理应收 and not 确认收款,
        // unlike awaitingPayment.
        val (_, _, key) = readyToDeliver(phone, customer, running = true)
        deliverOnCard("2", "240")
        click("待收款")
        sees("处理应收")
        return key
    }

    /**
     * Settling the 240 in cash adds it to the 100 change, giving 340; the collection becomes
     * SETTLED with method CASH.
     */
    @Test fun e20_confirmCollection() {
        val app = AppDriver()
        val key = app.awaitingCollection("13400000020", "码头饭店")
        // Exactly one text begins with the customer name, so the pending collection is listed
        // once.
        assertEquals(1, app.texts().count { it.startsWith("码头饭店") })
        assertFalse(app.shows("确认收款"))
        app.cardAction("处理应收")
        app.tap("现金") { app.shows("暂无待收款客户") }
        app.sees("暂无待收款客户")
        app.sees("340 元")
        val collection = app.stub.table("collections").values.single { it["sourceKey"] == key }
        assertEquals("SETTLED", collection["status"])
        assertEquals("CASH", collection["methodType"])
        assertEquals("340.00", app.run()["carriedChangeAmount"])
    }

    /**
     * Finishing the run after delivering 2 boxes shows 18 left, and the hand-over sets the run to
     * PENDING_REVIEW with 18 boxes.
     */
    @Test fun e24_finishRun() {
        val app = AppDriver()
        app.readyToDeliver("13400000024", "终点客户", running = true)
        app.deliverOnCard("2", "240")
        app.tap("结束送货") { app.shows("确认交接") }
        app.sees("剩余货品")
        app.sees("18 箱")
        app.tap("确认交接") { app.shows("交接已完成") }
        assertEquals("PENDING_REVIEW", app.run()["status"])
        assertEquals(18L, app.run()["carriedGoodsBoxes"])
    }
    /**
     * Writes a location straight into the stub's customer row, then refreshes so the card can
     * offer navigation.
     */
    @Test fun e10_navigate() {
        val app = AppDriver()
        app.readyToDeliver("13400000010", "导航客户", running = true)
        // A customer located earlier (E11 sets it through the app).
        app.stub.table("customers").values.single { it["name"] == "导航客户" }["location"] =
            mutableMapOf("latitude" to "31.300000", "longitude" to "121.500000")
        app.click("刷新")
        app.cardAction("更多")
        app.tap("导航")
        app.sees("选择导航方式")
        app.tap("网页地图")
        var intent = shadowOf(app.current).nextStartedActivity
        // Skips other started activities until an ACTION_VIEW intent; nextStartedActivity gives
        // null once none are left.
        while (intent != null && intent.action != Intent.ACTION_VIEW) intent = shadowOf(app.current).nextStartedActivity
        // Accepts either form of map link: one carrying the customer name or one carrying the
        // coordinates.
        assertTrue(intent!!.data.toString().contains("导航客户") || intent.dataString!!.contains("navigation?to=121.50"))
    }

    /**
     * A fix of 31.3, 121.5 given after 获取定位 is stored as six-decimal strings.
     */
    @Test fun e11_updateLocation() {
        val app = AppDriver()
        app.readyToDeliver("13400000011", "定位客户", running = true)
        app.cardAction("更多")
        app.tap("添加定位")
        app.sees("更新客户定位")
        app.tap("获取定位")
        gpsFix(31.3, 121.5)
        app.sees("定位已更新")
        val location = app.stub.table("customers").values.single { it["name"] == "定位客户" }["location"] as Map<*, *>
        assertEquals("31.300000", location["latitude"].toString())
        assertEquals("121.500000", location["longitude"].toString())
    }

    /**
     * The detail page shows the contact phone seeded by pendingDelivery and that no location is
     * saved yet.
     */
    @Test fun e12_customerDetail() {
        val app = AppDriver()
        app.readyToDeliver("13400000012", "资料客户", running = true)
        app.cardAction("更多")
        app.tap("客户资料") { app.shows("基本资料") }
        app.sees("13400009999")
        app.sees("尚未保存客户定位")
        assertEquals("13400009999", app.stub.table("customers").values.single { it["name"] == "资料客户" }["contactPhone"])
    }

    /**
     * A run started in the app, then the delivery completed with [methodKey] through the endpoint that
     * CustomerDeliveryRepository.complete calls (as another client books it); the 待收款 tab shows its payment card.
     */
    private fun AppDriver.awaitingPayment(phone: String, customer: String, methodKey: String = "CASH"): String {
        // Completes the delivery by API, so the app sees it only after the 刷新 below.
        val (token, _, key) = readyToDeliver(phone, customer, running = true)
        val delivery = stub.table("deliveryTasks")[key]!!
        // expectedVersion is read from the stub's current row; the payload books 2 boxes at 120,
        // which is the 240 the tests expect.
        api("POST", "/api/v1/store/customer-delivery-tasks/$key/complete",
            """{"clientRequestId":"${UUID.randomUUID()}","expectedVersion":${delivery.num("version")},"deliveredBoxes":2,""" +
                """"returnedEmptyBoxes":2,"paymentMethodKey":"$methodKey","paymentAmount":"240","expectedUnitPrice":"120"}""", token)
        click("刷新")
        click("待收款")
        sees("确认收款")
        return key
    }

    /**
     * The card's current method label 现金 opens the method sheet; choosing 银行转账 writes that
     * method's type and name into the delivery result.
     */
    @Test fun e15_changePaymentMethod() {
        val app = AppDriver()
        val key = app.awaitingPayment("13490000015", "换方式客户")
        app.cardAction("现金")
        app.settle { app.shows("银行转账") }
        app.tap("银行转账") { app.shows("收款方式已修改") }
        app.sees("银行转账")
        val result = app.stub.table("deliveryTasks")[key]!!["result"] as Map<*, *>
        assertEquals("TEXT", result["paymentMethodType"])
        assertEquals("银行转账", result["paymentMethodName"])
    }

    /** E15 while the change is on its way: 取消 leaves the sheet locked until the answer closes it. */
    @Test fun e15_cancelWaitsForPaymentMethodChange() {
        // Checks that a sheet whose change is still in flight ignores 取消.
        val app = AppDriver()
        app.awaitingPayment("13490000115", "等结果客户")
        app.cardAction("现金")
        app.settle { app.shows("银行转账") }
        val sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        // press is used with no settle, so the change is still in flight when 取消 is pressed.
        app.press(app.views().filterIsInstance<android.widget.TextView>().last { it.text.toString() == "银行转账" })
        app.press(app.views().filterIsInstance<android.widget.TextView>().last { it.text.toString() == "取消" })
        // The sheet stays open after 取消 and closes only once the change completes.
        assertTrue(sheet.isShowing)
        app.settle { app.shows("收款方式已修改") }
        assertFalse(sheet.isShowing)
    }

    /** The payment method sheet shown again while open keeps the new choice; the first show's late dismissal does not cancel it. */
    @Test fun e15_paymentMethodSheetShownAgain() {
        // Builds the sheet on a plain Activity, with no driver or stub.
        val activity = org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        var canceled = false
        var chosen: String? = null
        // The last lambda sets canceled, which the test checks stays false.
        val sheet = com.zendalia.deviceinfo.ui.DeliveryPaymentMethodSelectionSheet(activity, {}) { canceled = true }
        val methods = listOf("CASH" to "现金", bankTransferKey to "银行转账")
            .map { (key, name) -> com.zendalia.deviceinfo.ui.DeliveryPaymentMethodOption(key, name, "TEXT") }
        sheet.showSheet("CASH", "现金", methods) {}
        // The second show's callback is the one that records the chosen key.
        sheet.showSheet("CASH", "现金", methods) { chosen = it.key }
        // Runs the queued main-thread work, including the first show's late dismissal.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Finds the option by content description in the sheet's own window; a missing or repeated
        // match throws.
        AppDriver().all(sheet.window!!.decorView).single { it.contentDescription?.toString() == "银行转账" }.performClick()
        assertEquals(bankTransferKey, chosen)
        assertFalse(canceled)
    }

    /**
     * Confirming the 240.00 settles the collection and, as cash, raises change from 100 to 340.
     */
    @Test fun e14_confirmPayment() {
        val app = AppDriver()
        val key = app.awaitingPayment("13490000014", "收款客户")
        app.cardAction("确认收款")
        app.sees("确认收款客户已付款240.00元？")
        app.tap("确定") { app.shows("已确认收款") }
        app.sees("暂无待收款客户")
        assertEquals("SETTLED", app.stub.table("collections").values.single { it["sourceKey"] == key }["status"])
        assertEquals("340.00", app.run()["carriedChangeAmount"])
    }

    /**
     * A deposit of 50 taken on the collection card sets the customer's deposit balance and the
     * collection's depositAmount to 50.00, and raises change from 100 to 150.
     */
    @Test fun e21_collectionDeposit() {
        val app = AppDriver()
        val key = app.awaitingCollection("13490000021", "押金码头")
        app.cardAction("更多")
        app.tap("收取押金") { app.shows("请输入押金金额") }
        app.type("请输入押金金额", "50")
        app.tap("保存") { app.shows("押金已保存") }
        assertEquals("50.00", app.stub.table("customers").values.single { it["name"] == "押金码头" }["depositBalance"])
        assertEquals("50.00", app.stub.table("collections").values.single { it["sourceKey"] == key }["depositAmount"])
        assertEquals("150.00", app.run()["carriedChangeAmount"])
    }

    /** Taps [text] in the open popup menu (the driver's views are those of the activity and the top dialog). */
    private fun AppDriver.popupTap(text: String) {
        // Reads WindowManagerGlobal's private list of root views by reflection; this reaches popup
        // windows that views() does not cover.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val roots = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<*>
        // The last match is taken, which is the newest window's item when labels repeat.
        press(roots.filterIsInstance<android.view.View>().flatMap { all(it) }.filterIsInstance<android.widget.TextView>()
            .last { it.text.toString() == text })
        settle(2) { false }
    }

    /**
     * Takes a 50 deposit, then deducts 30 of it: the balance falls to 20.00 and the collection
     * from 240 to 210.00.
     */
    @Test fun e18_paymentCardDeposit() {
        val app = AppDriver()
        val key = app.awaitingPayment("13490000018", "押金饭店")
        app.cardAction("更多操作")
        app.popupTap("收押金")
        app.type("请输入押金金额", "50")
        app.tap("保存") { app.shows("押金已保存") }
        val customer = app.stub.table("customers").values.single { it["name"] == "押金饭店" }
        assertEquals("50.00", customer["depositBalance"])
        app.settle(3) { false }                            // the reloaded page rebinds the card, which closes an open menu
        app.cardAction("更多操作")
        app.popupTap("押金抵扣")
        // The limit shown is 50, the deposit balance, which is less than the 240 owed.
        app.sees("押金余额 50 元，本次最多可抵扣 50 元")
        app.type("请输入抵扣金额", "30")
        app.tap("保存") { app.shows("押金已抵扣") }
        // The customer map read earlier is asserted again here, so this relies on the stub
        // changing that same row and not replacing it.
        assertEquals("20.00", customer["depositBalance"])
        assertEquals("210.00", app.stub.table("collections").values.single { it["sourceKey"] == key }["amount"])
    }

    /**
     * Booking the 240.00 to the ledger marks the collection LEDGER and sets the customer's
     * amountBalance to 240.00.
     */
    @Test fun e19_recordLedger() {
        val app = AppDriver()
        val key = app.awaitingPayment("13490000019", "欠账客户")
        app.cardAction("记入欠账")
        app.sees("确定将 欠账客户 的 240.00 元记入欠账？")
        app.tap("确定") { app.shows("已记入欠账") }
        app.sees("暂无待收款客户")
        assertEquals("LEDGER", app.stub.table("collections").values.single { it["sourceKey"] == key }["status"])
        assertEquals("240.00", app.stub.table("customers").values.single { it["name"] == "欠账客户" }["amountBalance"])
    }

    /**
     * Paid by the bank transfer method, the card shows that method's payment information, and
     * viewing it leaves the collection PENDING.
     */
    @Test fun e16_showPaymentInformation() {
        val app = AppDriver()
        val key = app.awaitingPayment("13490000016", "看码客户", methodKey = bankTransferKey)
        assertEquals(1, app.texts().count { it.startsWith("看码客户") })
        app.cardAction("收款信息")
        app.sees("工行 6222 0001")
        assertEquals("PENDING", app.stub.table("collections").values.single { it["sourceKey"] == key }["status"])
    }

    /**
     * Revising 2 boxes for 240 to 3 boxes for 360 raises the collection to 360.00 and lowers the
     * carried boxes from 20 to 17.
     */
    @Test fun e22_reviseDelivery() {
        val app = AppDriver()
        val key = app.awaitingCollection("13490000022", "改单客户")
        app.cardAction("更多")
        app.tap("修改送货") { app.shows("下一步") }
        app.type("输入送货箱数", "3")
        app.type("输入回收空箱数", "3")
        app.type("输入实收金额", "360")
        app.tap("下一步")
        app.sees("本次差额处理")
        app.tap("保存修改") { app.shows("送货记录已修改") }
        val result = app.stub.table("deliveryTasks")[key]!!["result"] as Map<*, *>
        assertEquals(3L, result["deliveredBoxes"])
        assertEquals("360.00", app.stub.table("collections").values.single { it["sourceKey"] == key }["amount"])
        assertEquals(17L, app.run()["carriedGoodsBoxes"])
    }

    /**
     * A second task for a customer already delivered today asks for confirmation and shows the
     * earlier 2-box delivery. After both are delivered, the 待收款 tab marks the customer with 多次.
     */
    @Test fun e7_repeatReminder() {
        val app = AppDriver()
        val (token, userId, first) = app.readyToDeliver("13490000007", "回头客户", running = true)
        app.deliverOnCard("2", "240")
        // The new task reuses the first task's customer id and is created by API, so it shows only
        // after 刷新.
        val customerId = app.stub.table("deliveryTasks")[first]!!["customerId"]
        val second = app.api("POST", "/api/v1/store/customer-delivery-tasks",
            """{"customerId":"$customerId","assignedUserId":"$userId","estimatedBoxes":1,"clientRequestId":"${UUID.randomUUID()}"}""",
            token).field("taskKey")
        app.click("刷新")
        app.cardAction("送货")
        app.sees("确认是否再次给该客户送货")
        app.sees("送货 2 箱    回空箱 2 个")
        app.tap("继续送货") { app.shows("确定送货") }
        gpsFix()
        app.type("输入送货箱数", "1")
        app.type("输入回收空箱数", "1")
        app.type("输入实收金额", "120")
        app.tap("确定送货") { app.shows("暂无待送货客户") }
        assertEquals("DELIVERED", app.stub.table("deliveryTasks")[second]!!["status"])
        assertEquals("DELIVERED", app.stub.table("deliveryTasks")[first]!!["status"])
        app.click("待收款")
        app.sees("多次")
    }

    /** From the closing page's 更多 → 智能找回, tells the analysis 17 boxes are left of 20 and confirms its fee. */
    private fun AppDriver.recoveryFound(phone: String, customer: String) {
        readyToDeliver(phone, customer, running = true)
        // The run's storeId links the gift points entry below to this store.
        val storeId = run()["storeId"]
        // Gift service points of the store pay the analysis fee.
        stub.table("pointEntries")["gift-$phone"] = mutableMapOf("storeId" to storeId, "giftDelta" to "10.00")
        tap("结束送货") { shows("确认交接") }
        // Of the views described 更多, the last clickable one is taken, which belongs to the closing
        // page.
        press(views().last { it.contentDescription == "更多" && it.isClickable })
        settle(2) { shows("智能找回") }
        press(views().last { it.contentDescription == "智能找回" })
        follow()
        sees("开始智能找回")
        // The goods field is found by its tag and set to 17, against the 20 the run carries.
        views().single { it.tag == "recovery.goods" }.let { (it as android.widget.EditText).setText("17") }
        tap("开始智能找回")
        settle(6) { shows("确认分析") }                     // the analysis shows its radar for 3 s
        tap("确认分析")
        settle(6) { shows("补记送货") }
    }

    /**
     * The analysis is stored as FOUND with 17 goods. The store's points start from the 10.00 gift
     * and the assertion expects 8.00 after the fee.
     */
    @Test fun e25_smartRecovery() {
        val app = AppDriver()
        app.recoveryFound("13490000025", "漏记客户")
        app.sees("漏记客户")
        val analysis = app.stub.table("recoveryAnalyses").values.single { it["taskKey"] == app.run()["taskKey"] && it["status"] == "FOUND" }
        assertEquals(17L, (analysis["actual"] as Map<*, *>)["goods"])
        assertEquals("8.00", app.stub.servicePointAccountRecord(app.run()["storeId"] as String)["balancePoints"])
    }

    /**
     * Booking the suggested delivery marks the pending task DELIVERED with 3 boxes, the 20 − 17
     * gap, and the run carries 17.
     */
    @Test fun e26_bookSuggestedDelivery() {
        val app = AppDriver()
        app.recoveryFound("13490000026", "补记客户")
        // The user's only delivery task is the pending one readyToDeliver created.
        val key = app.stub.table("deliveryTasks").values.single { it["assignedUserId"] == userOf(app) }["taskKey"]
        app.tap("补记送货") { app.shows("确定送货") }
        gpsFix()
        app.sees("补记客户")
        // The wait is on the toast text, because the page shows no lasting message for this.
        app.tap("确定送货") { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "已补记送货" }
        assertEquals("已补记送货", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        val delivered = app.stub.table("deliveryTasks")[key]!!
        assertEquals("DELIVERED", delivered["status"])
        assertEquals(3L, (delivered["result"] as Map<*, *>)["deliveredBoxes"])
        assertEquals(17L, app.run()["carriedGoodsBoxes"])
    }

    /**
     * Quick-adding a name with no match creates a DELIVERY customer and a PENDING task scheduled
     * today for 1 box.
     */
    @Test fun e5_quickAddCustomer() {
        val app = AppDriver()
        app.readyToDeliver("13490000005", "已有客户")
        app.tap("添加客户") { app.shows("添加送货客户") }
        app.type("输入客户名称搜索", "新来客户")
        // Waits for the search to report zero matches before 添加客户 is offered for the new name.
        app.settle(3) { app.shows("匹配 0 位客户") }
        app.click("添加客户")
        app.sees("同时发起今天的送货任务")
        app.tap("确认添加") { app.shows("任务已保存") }
        app.click("刷新")                                   // the page's own read waits for a visible window
        app.sees("新来客户")
        val customer = app.stub.table("customers").values.single { it["name"] == "新来客户" }
        assertEquals("DELIVERY", customer["customerType"])
        val task = app.stub.table("deliveryTasks").values.single { it["customerId"] == customer["id"] }
        assertEquals("PENDING", task["status"])
        assertEquals(app.stub.today(), task["scheduledDate"])
        assertEquals(1L, task["estimatedBoxes"])
    }

    /** E6's sheet refuses more boxes than the run carries, and sends nothing. */
    @Test fun e6_moreBoxesThanCarriedRefused() {
        // Asking for 25 boxes when the run carries 20 puts an error on the box field and leaves
        // the task PENDING and the run at 20.
        val app = AppDriver()
        val (_, _, key) = app.readyToDeliver("13490000106", "超量客户", running = true)
        app.cardAction("送货")
        gpsFix()
        app.settle(2) { app.shows("确定送货") }
        app.type("输入送货箱数", "25")
        app.tap("确定送货")
        val boxes = app.views().filterIsInstance<android.widget.EditText>().single { it.hint == "输入送货箱数" }
        // The error is read from the field itself, since no dialog or toast carries it.
        assertEquals("请填写不超过随车货物的送货箱数", boxes.error?.toString())
        assertEquals("PENDING", app.stub.table("deliveryTasks")[key]!!["status"])
        assertEquals(20L, app.run()["carriedGoodsBoxes"])
    }

    /** A customer without deposit has none to deduct. */
    @Test fun e18_paymentCardRefusal() {
        // With a zero deposit balance the deduction is refused, and the collection stays PENDING
        // at 240.00.
        val app = AppDriver()
        val key = app.awaitingPayment("13490000114", "无押金客户")
        app.cardAction("更多操作")
        app.popupTap("押金抵扣")
        app.sees("押金余额为0，无法抵扣")
        val collection = app.stub.table("collections").values.single { it["sourceKey"] == key }
        assertEquals("PENDING", collection["status"])
        assertEquals("240.00", collection["amount"])
    }

    /** Store tab → the run's task detail (pending review) → 已完成 → the delivery's detail → 审核修改. */
    @Test fun e23_reviewRevision() {
        val app = AppDriver()
        val (_, _, key) = app.readyToDeliver("13490000023", "审核客户", running = true)
        app.deliverOnCard("2", "240")
        // Writes the status straight into the stub's run row, so the store tab lists the run for
        // review.
        app.run()["status"] = "PENDING_REVIEW"             // as E24 hands the run over
        app.click("店铺")
        app.click("刷新")
        // The card is found by its label 店长 · 送货.
        app.cardAction("店长 · 送货")
        app.settle(3) { app.shows("送货任务详情") }
        app.click("已完成")
        app.cardAction("审核客户")
        app.sees("送货详情")
        app.tap("审核修改") { app.shows("下一步") }
        app.type("输入送货箱数", "3")
        app.type("输入回收空箱数", "3")
        app.type("输入实收金额", "360")
        app.tap("下一步") { app.shows("保存修改") }
        app.tap("保存修改") { app.shows("送货 3 箱 · 回空箱 3 个") }
        app.sees("送货 3 箱 · 回空箱 3 个")
        val result = app.stub.table("deliveryTasks")[key]!!["result"] as Map<*, *>
        assertEquals(3L, result["deliveredBoxes"])
        // The review revision sets 3 boxes and leaves one entry in the result's revisions list.
        assertEquals(1, (result["revisions"] as List<*>).size)
    }
}
