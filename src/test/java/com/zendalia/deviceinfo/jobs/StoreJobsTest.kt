/*
 * Drives the store owner's screens end to end under Robolectric against a stub server that is
 * started once for the whole class. Each test seeds accounts, stores, business days and task runs
 * through HTTP calls and realtime socket commands, then logs in, clicks through pages by their
 * visible texts, and checks both the screen and the stub's tables. The helper extensions build
 * this setup in layers. openForBusiness registers an owner, opens a store and starts a day;
 * deliveryEmployee adds a worker with delivery rights and an account of their own. runAtStandIn
 * starts a run over the socket, and update moves it on with the version last read from its record.
 * Several tests change server state between two taps to check that the page either follows or
 * refuses the change.
 */
package com.zendalia.deviceinfo.jobs

import com.zendalia.deviceinfo.AppDriver
import com.zendalia.deviceinfo.BusinessHistoryActivity
import com.zendalia.deviceinfo.PendingTaskAssignmentActivity
import com.zendalia.deviceinfo.ServicePointActivity
import com.zendalia.deviceinfo.StoreTodayCustomersActivity
import com.zendalia.deviceinfo.TaskPrintActivity
import com.zendalia.deviceinfo.TutorialsActivity
import com.zendalia.deviceinfo.stub.StubPrinter
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import java.net.InetAddress
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import com.zendalia.deviceinfo.ZendaLiaApplication
import com.zendalia.deviceinfo.stub.Rec
import com.zendalia.deviceinfo.stub.publishPlatformNotice
import com.zendalia.deviceinfo.stub.requestPublicAssistance
import com.zendalia.deviceinfo.stub.sendStorePopup
import android.widget.EditText
import android.widget.TextView
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import com.zendalia.deviceinfo.stub.num
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Areas B and D: the store's business day, the store home page and its reports, each job run from SplashActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StoreJobsTest {
    /**
     * The stub's tables outlive each test, so rows from earlier tests stay in them; every test
     * therefore uses its own phone number, and the helpers find that test's rows by it.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun up() = AppDriver.startStub()
    }

    /** Clicks like [AppDriver.click] but leaves the looper to the caller, so a short flash message is still up. */
    private fun AppDriver.tap(text: String) {
        // EditText is excluded so that an input field holding the same text as a label is never
        // pressed; when several views carry the label, the last one found is pressed, and the
        // error lists every text on screen.
        press(
            views().filterIsInstance<TextView>().lastOrNull { it.text.toString() == text && it !is EditText }
                ?: error("no \"$text\" on screen: ${texts()}"),
        )
    }

    /**
     * single() throws if no store, or more than one store, has this contact phone, which is why
     * phone numbers are never reused across tests.
     */
    private fun AppDriver.storeOf(phone: String): String =
        stub.table("stores").values.single { it["contactPhone"] == phone }["id"] as String

    /**
     * An empty result means the store never started a business day, which is the state
     * b2_openingCheckRefusesAnEmptyPrice checks for.
     */
    private fun AppDriver.processesOf(phone: String): List<Rec> =
        stub.table("processes").values.filter { it["storeId"] == storeOf(phone) }

    /** Store tab → 开始营业 → the opening check with today's prices → 确认开业; leaves the low-points dialog up. */
    private fun AppDriver.openDay(purchase: String = "120", delivery: String = "130", retail: String = "6.5") {
        assertTrue(waitFor("开始营业"))
        click("开始营业")
        assertTrue(waitFor("确认开业"))
        // Prices are typed as strings; b2_openBusinessDay shows "120", "130" and "6.5" stored as
        // "120.00", "130.00" and "6.50".
        type("请输入进货价", purchase)
        type("请输入送货价", delivery)
        type("请输入零售价", retail)
        tap("确认开业")
    }

    @Test
    fun b1_storeHomeDashboard() {
        val app = AppDriver()
        // The day is opened over the API before the UI logs in, so the dashboard's first render
        // already shows a running day.
        val token = app.openForBusiness("13200000001")
        app.update(token, app.runAtStandIn(token, stop = true), "COMPLETED")   // one run stopped and reviewed
        app.login("13200000001")
        assertTrue(app.waitFor("店铺中心"))
        // The latest inventory row still reads 100 boxes after a run that carried 10;
        // d8_todayCustomers expects 97 after a 3-box shipment.
        assertEquals(100L, app.stub.table("inventories").values.last { it["storeId"] == app.storeOf("13200000001") }["currentBoxes"])
        assertTrue(app.shows("100 箱"))
        assertTrue(app.shows("20 个"))
        // The task counts are matched through contentDescription rather than visible text: none in
        // progress and one reviewed.
        assertTrue(app.views().any { it.contentDescription?.contains("进行中任务暂无，已审核任务1 单") == true })
        assertTrue(app.shows("营业统计") && app.shows("今日流程") && app.shows("店铺余额"))
    }

    @Test
    fun b2_openBusinessDay() {
        val app = AppDriver()
        app.ownerInMainShell("13200000002")
        app.openDay()
        app.waitFor("稍后再说")
        app.click("稍后再说")
        assertTrue(app.waitFor("结束营业"))
        // single() also checks that opening wrote exactly one process for this store.
        val process = app.processesOf("13200000002").single()
        assertEquals("RUNNING", process["status"])
        val price = app.stub.table("prices").values.single { it["storeId"] == app.storeOf("13200000002") }
        // The stored prices are formatted to two decimals, so the typed 6.5 comes back as "6.50".
        assertEquals(listOf("120.00", "130.00", "6.50"), listOf(price["purchasePrice"], price["deliveryPrice"], price["retailPrice"]))
    }

    @Test
    fun b2_openingCheckRefusesAnEmptyPrice() {
        val app = AppDriver()
        app.ownerInMainShell("13200000003")
        // The purchase and delivery prices keep their defaults; the page must show the correction
        // hint and write no process row.
        app.openDay(retail = "")
        assertTrue(app.waitFor("请填写正确的今日价格"))
        assertTrue(app.processesOf("13200000003").isEmpty())
    }

    @Test
    fun b3_lowServicePointWarning() {
        val app = AppDriver()
        app.ownerInMainShell("13200000005")
        app.openDay()
        assertTrue(app.waitFor("服务点余额不足"))
        // This store's service-point balance is 0.00, so the warning appears as soon as the day is
        // opened.
        assertTrue(app.shows("当前服务点余额为 0.00 点"))
        app.click("去充值")
        // Only the navigation request is checked, read from the shadow's next started intent; the
        // new activity is not followed.
        assertEquals(ServicePointActivity::class.java.name, shadowOf(app.current).nextStartedActivity.component!!.className)
    }

    @Test
    fun b4_closeBusinessDay() {
        val app = AppDriver()
        app.ownerInMainShell("13200000004")
        app.openDay()
        app.waitFor("稍后再说")
        app.click("稍后再说")
        assertTrue(app.waitFor("结束营业"))
        app.click("结束营业")
        assertTrue(app.waitFor("确认停业"))
        // The optional remark must end up on the process row as closingRemark.
        app.type("填写停业备注（选填）", "今天收工")
        app.click("确认停业")
        // After closing, the button returns to 开始营业, so a closed day leaves the owner free to open
        // again.
        assertTrue(app.waitFor("开始营业"))
        val process = app.processesOf("13200000004").single()
        assertEquals("CLOSED", process["status"])
        assertEquals("今天收工", process["closingRemark"])
    }

    @Test
    fun b8_b9_notificationCentreAndReadANotice() {
        val app = AppDriver()
        // The notice is published before login, so it is already listed when the message centre
        // opens; key finds its row later.
        val key = app.stub.publishPlatformNotice("春节放假通知", "腊月二十八起暂停配送")
        app.ownerInMainShell("13200000008")
        assertTrue(app.waitFor("消息中心"))
        app.click("消息中心")
        assertTrue(app.waitFor("春节放假通知"))
        app.click("春节放假通知")
        assertTrue(app.waitFor("通知详情"))
        assertTrue(app.shows("腊月二十八起暂停配送"))
        @Suppress("UNCHECKED_CAST")
        val reads = app.stub.table("platformNotices").getValue(key)["reads"] as Map<String, String>
        // reads is keyed by user id; a non-null entry for the store's ownerUserId shows that
        // opening the detail recorded the owner's read.
        assertNotNull(reads[app.stub.table("stores").getValue(app.storeOf("13200000008"))["ownerUserId"]])
    }

    @Test
    fun b12_tutorialsFromStorePage() {
        val app = AppDriver()
        app.ownerInMainShell("13200000012")
        assertTrue(app.waitFor("使用指南"))
        app.click("使用指南")
        assertEquals(TutorialsActivity::class.java.name, shadowOf(app.current).nextStartedActivity.component!!.className)
    }

    @Test
    fun d1_businessStatistics() {
        val app = AppDriver()
        app.ownerInMainShell("13200000021")
        app.openDay()
        app.waitFor("稍后再说")
        app.click("稍后再说")
        app.click("营业统计")
        assertTrue(app.waitFor("开业时间"))
        val started = Instant.parse(app.processesOf("13200000021").single()["startedAt"] as String)
        // The expected text renders the stored UTC instant in Asia/Shanghai time using the page's
        // pattern, so an instant at 02:00:00Z must appear as 10:00:00.
        val shown = DateTimeFormatter.ofPattern("yyyy年MM月dd日 HH:mm:ss").withZone(ZoneId.of("Asia/Shanghai")).format(started)
        assertTrue(app.shows("开业时间：$shown"))
        assertTrue(app.shows("收支净额"))
    }

    @Test
    fun d3_dailyBalance() {
        val app = AppDriver()
        app.ownerInMainShell("13200000023")
        app.click("店铺余额")
        // The heading is built from the stub's today(), the same day the balance page is expected
        // to show.
        assertTrue(app.waitFor("${app.stub.today()} 今日收支"))
        assertTrue(app.shows("今日暂无收支记录"))
    }

    @Test
    fun d8_todayCustomers() {
        val app = AppDriver()
        val token = app.registerOwner("13200000028")
        app.openStore(token, "一号蛋铺", "13200000028")
        // The delivery customer exists before login, so 选择 on the shipment sheet picks this one.
        app.api("POST", "/api/v1/store/customers", """{"customerType":"DELIVERY","name":"王记饭店"}""", token)
        app.login("13200000028")
        app.openDay()
        app.waitFor("稍后再说")
        app.click("稍后再说")
        app.click("出货")
        app.click("选择")
        app.type("输入送货箱数", "3")
        app.type("输入回收空箱数", "3")
        app.type("输入实收金额", "390")
        app.click("确定出货")
        // Stock falls from 100 to 97 once 3 boxes go out; the typed 390 is stored as
        // receivableAmount "390.00".
        assertTrue(app.waitFor("97 箱"))
        app.click("今日客户")
        assertTrue(app.follow() is StoreTodayCustomersActivity)
        // The count is of customers served today: 1 after this single shipment.
        assertTrue(app.waitFor("${app.stub.today()} · 共 1 户客户"))
        assertTrue(app.shows("王记饭店") && app.shows("送货 3 箱 · 回收空箱 3 个 · 应收 390 元"))
        val shipment = app.stub.table("shipments").values.single { it["storeId"] == app.storeOf("13200000028") }
        // Box counts are stored as Long values, while the amount is a two-decimal string.
        assertEquals(listOf<Any?>(3L, 3L, "390.00"), listOf(shipment["deliveredBoxes"], shipment["returnedEmptyBoxes"], shipment["receivableAmount"]))
    }

    @Test
    fun d9_businessHistory() {
        val app = AppDriver()
        app.ownerInMainShell("13200000029")
        app.openDay()
        app.waitFor("稍后再说")
        app.click("稍后再说")
        app.click("管理")
        assertTrue(app.waitFor("营业记录"))
        app.click("营业记录")
        assertTrue(app.follow() is BusinessHistoryActivity)
        // History first lands on a day with no business; 后一天 steps to the day this test opened,
        // which is not yet closed.
        assertTrue(app.waitFor("当日未营业"))
        app.click("后一天")
        assertTrue(app.waitFor("尚未停业"))
        val started = Instant.parse(app.processesOf("13200000029").single()["startedAt"] as String)
        // That day's row shows the start time as HH:mm in Asia/Shanghai time.
        assertTrue(app.shows(DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("Asia/Shanghai")).format(started)))
    }

    @Test
    fun b7_answerStorePopup() {
        val app = AppDriver()
        val phone = "13200000007"
        app.openStore(app.registerOwner(phone), "一号蛋铺", phone)
        // The popup is addressed to this store's id; key finds its row in popups.
        val key = app.stub.sendStorePopup(app.storeOf(phone), "进货提醒", "明早六点到货，请安排人手")
        app.login(phone)
        assertTrue(app.waitFor("明早六点到货，请安排人手"))
        app.click("确定")
        @Suppress("UNCHECKED_CAST")
        val responses = app.stub.table("popups").getValue(key)["responses"] as Map<String, Map<String, Any?>>
        // Exactly one response is stored for 确定, with action CONFIRMED, and the popup text leaves
        // the screen.
        assertEquals("CONFIRMED", responses.values.single()["action"])
        assertTrue(!app.shows("明早六点到货，请安排人手"))
    }

    @Test
    fun b11_approveRemoteAssistance() {
        val app = AppDriver()
        val phone = "13200000009"
        app.openStore(app.registerOwner(phone), "一号蛋铺", phone)
        val id = app.stub.requestPublicAssistance(app.storeOf(phone), "平台客服小李", "13200000010")
        app.login(phone)
        assertTrue(app.waitFor("去确认"))
        app.click("去确认")
        assertTrue(app.shows("平台客服小李"))
        // The open sheet lays itself out again only when something changes, not on every frame.
        var layouts = 0
        // The counter runs on the first view's tree observer; settle's condition never holds, so
        // settle runs to its bound of 2 while the layouts are counted.
        app.views().first().viewTreeObserver.addOnGlobalLayoutListener { layouts++ }
        app.settle(2) { false }
        // Fewer than 10 layout passes during that time means the sheet is not laying itself out on
        // every frame.
        assertTrue(layouts < 10)
        app.click("同意协助")
        assertTrue(app.waitFor("正在协助"))
        // Agreeing moves the request's row to AUTHORIZED.
        assertEquals("AUTHORIZED", app.stub.table("assistance").getValue(id)["status"])
    }

    @Test
    fun b5_runningStateFollowsTheServer() {
        val app = AppDriver()
        val phone = "13200000015"
        val token = app.registerOwner(phone)
        app.openStore(token, "一号蛋铺", phone)
        app.login(phone)
        app.openDay()
        app.waitFor("稍后再说")
        app.click("稍后再说")
        assertTrue(app.waitFor("结束营业"))
        // Another device of the owner closes the day; this one learns it from the server.
        val process = app.processesOf(phone).single()
        // The close sends an empty remark and confirms no running tasks, just as another device
        // would.
        app.api("POST", "/api/v1/store/business-processes/${process["processKey"]}/close",
            """{"closingRemark":"","confirmedRunningTaskKeys":[]}""", token)
        // The record read before the call is asserted CLOSED after it, so this check depends on
        // that record reflecting the close.
        assertEquals("CLOSED", process["status"])
        // The page's own check with the server (every minute) brings the stopped state back.
        assertTrue(app.waitFor("开始营业", 70))
    }

    @Test
    fun b10_answerAConsentNotice() {
        val app = AppDriver()
        // The CONSENT interaction type is what gives the detail page its 征求意见 section.
        val key = app.stub.publishPlatformNotice("调整配送时间征求意见", "拟将配送提前到早上七点", interaction = mapOf("interactionType" to "CONSENT"))
        app.ownerInMainShell("13200000006")
        app.click("消息中心")
        assertTrue(app.waitFor("调整配送时间征求意见"))
        app.click("调整配送时间征求意见")
        assertTrue(app.waitFor("征求意见"))
        app.click("同意")
        // 确定 confirms the choice made with 同意; the header then reads 征求意见 · 已同意 and the stored
        // decision is AGREE.
        app.click("确定")
        assertTrue(app.waitFor("征求意见 · 已同意"))
        @Suppress("UNCHECKED_CAST")
        val responses = app.stub.table("platformNotices").getValue(key)["responses"] as Map<String, Map<String, Any?>>
        assertEquals("AGREE", responses.values.single()["decision"])
    }

    @Test
    fun b6_newStoreSetup() {
        val app = AppDriver()
        val phone = "13200000016"
        // ready = false leaves the store unset, so login lands on 新店设置.
        app.openStore(app.registerOwner(phone), "一号蛋铺", phone, ready = false)
        app.login(phone)
        assertTrue(app.waitFor("新店设置"))
        app.click("基础设置")
        app.type("请输入每箱重量", "15")
        app.click("保存")
        // Comparing through toString keeps the check independent of the numeric type the stub
        // stores.
        assertEquals("15", app.stub.table("basicSettings").getValue(app.storeOf(phone))["boxWeightKg"].toString())
        // Saving this one setting finishes setup for this store, and the stock block appears.
        assertTrue(app.waitFor("已全部完成"))
        assertTrue(app.shows("店铺库存"))
    }

    /** The texts of the message windows floating over the current activity (a page's DialogFlashMessageBar). */
    private fun AppDriver.floating(): List<String> {
        // WindowManagerGlobal is a hidden framework class, so it is reached by reflection;
        // getRootViews returns the roots of every window attached to the activity's window token.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val roots = (global.getMethod("getRootViews", android.os.IBinder::class.java)
            .invoke(global.getMethod("getInstance").invoke(null), current.window.decorView.windowToken) as List<*>)
            .map { it!!.javaClass.getMethod("getView").invoke(it) as android.view.View }
        // The activity's own decor view is dropped, leaving only dialogs and popups over it; all()
        // gathers their views, and the texts of the TextViews are returned.
        return roots.filter { it !== current.window.decorView }.flatMap { all(it) }.filterIsInstance<TextView>().map { it.text.toString() }
    }

    /** Sends one realtime command at the stand-in as [token]'s session (what another phone did) and waits for its answer. */
    private fun AppDriver.command(token: String, type: String, payload: String) {
        // The reply is recognised by the fixed requestId "set-up"; any other message on the socket
        // is ignored.
        val done = CountDownLatch(1)
        var answer = ""
        val socket = OkHttpClient().newWebSocket(
            Request.Builder().url(stub.baseUrl + "/api/v1/session/realtime/socket").header("Authorization", "Bearer $token").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    // answer is written on OkHttp's thread; countDown before await makes that
                    // write visible to the test thread after await returns.
                    if ("\"requestId\":\"set-up\"" in text) { answer = text; done.countDown() }
                }
            },
        )
        // type and payload are spliced in as raw text, so payload must already be a valid JSON
        // object.
        socket.send("""{"type":"$type","requestId":"set-up","payload":$payload}""")
        // check throws IllegalStateException if no matching reply arrives within 5 seconds.
        check(done.await(5, TimeUnit.SECONDS)) { "no answer to $type" }
        // 1000 is the WebSocket normal-closure code.
        socket.close(1000, null)
        // A reply that carries the requestId but is not a command.result fails here, with the
        // whole reply as the message.
        check("command.result" in answer) { answer }
    }

    /** A run of [type] that [token]'s user started on their own phone in the store's open business day; stopped for review with [stop]. */
    private fun AppDriver.runAtStandIn(token: String, type: String = "DELIVERY", stop: Boolean = false): Rec {
        // getValue throws if the token has no session in the stub.
        val session = stub.sessions.getValue(token)
        // A RUNNING process must exist for the session's store, or last() throws; the newest one
        // is taken.
        val process = stub.table("processes").values.last { it["storeId"] == session.storeId && it["status"] == "RUNNING" }
        // Each start gets a fresh UUID as its request id. The carried 10 boxes, 2 empties and 50
        // later appear as 装车货物 10箱, ¥50.00 and 10箱·2个·￥50.00.
        command(token, "task.start", """{"taskType":"$type","businessProcessKey":"${process["processKey"]}","clientRequestId":"${UUID.randomUUID()}",
            "carriedGoodsBoxes":10,"carriedEmptyBoxes":2,"carriedChangeAmount":"50"}""")
        // The newest task assigned to this user is taken as the one just started.
        val run = stub.table("tasks").values.last { it["assignedUserId"] == session.userId }
        if (stop) update(token, run, "PENDING_REVIEW")
        return run
    }

    /**
     * expectedVersion comes from the record's current version, so b1 and d2, which call update
     * twice on one record, need it to show the version left by the first update.
     */
    private fun AppDriver.update(token: String, run: Rec, status: String) = command(token, "task.update",
        """{"taskKey":"${run["taskKey"]}","expectedVersion":${run.num("version")},"status":"$status","progress":100,"clientRequestId":"${UUID.randomUUID()}"}""")

    /** An owner with a ready store whose business day is open; returns the token. */
    private fun AppDriver.openForBusiness(phone: String): String {
        val token = registerOwner(phone)
        openStore(token, "一号蛋铺", phone)
        // Starting the day through the API with a fresh request id is what runAtStandIn's RUNNING
        // lookup relies on.
        api("POST", "/api/v1/store/business-processes/start", """{"clientRequestId":"${UUID.randomUUID()}"}""", token)
        return token
    }

    @Test
    fun d2_completedProcessesAndLedger() {
        val app = AppDriver()
        val token = app.openForBusiness("13290000002")
        val run = app.runAtStandIn(token, stop = true)
        app.update(token, run, "COMPLETED")
        app.login("13290000002")
        app.click("今日流程")
        assertTrue(app.waitFor("共 1 个已完成流程"))
        assertTrue(app.shows("店长 · 送货"))
        app.click("店长 · 送货")
        assertTrue(app.waitFor("送货账本"))
        // The ledger has 0 entries because the run recorded none.
        assertTrue(app.shows("账目明细 · 0 条"))
        assertEquals("COMPLETED", run["status"])
    }

    @Test
    fun d4_taskDetailFromActivityFeed() {
        val app = AppDriver()
        val token = app.openForBusiness("13290000004")
        val run = app.runAtStandIn(token)
        app.login("13290000004")
        assertTrue(app.waitFor("店长 · 送货"))
        app.click("店长 · 送货")
        assertTrue(app.waitFor("送货任务详情"))
        assertTrue(app.waitFor("装车货物 10箱"))
        assertTrue(app.shows("携带现金 ¥50.00"))
        // Without stop, the run is still IN_PROGRESS while its detail shows the carried goods and
        // cash.
        assertEquals("IN_PROGRESS", run["status"])
    }

    /** An employee of [ownerToken]'s store with delivery rights, who then made an account on their own phone; returns its token. */
    private fun AppDriver.deliveryEmployee(ownerToken: String, name: String, phone: String): String {
        api("POST", "/api/v1/store/employees", """{"name":"$name","phone":"$phone"}""", ownerToken)
        val id = stub.table("employees").values.last { it["phone"] == phone }["id"]
        // expectedVersion 1 matches a newly created employee row; only the DELIVERY field is
        // switched on.
        api("PUT", "/api/v1/store/employees/$id/permissions", """{"expectedVersion":1,"field":"DELIVERY","enabled":true}""", ownerToken)
        // Registering with the employee's phone yields that employee's session token, which
        // runAtStandIn uses.
        return registerOwner(phone)
    }

    /** The owner logs in with the realtime service running (task writes go over its socket). */
    private fun AppDriver.ownerOnline(phone: String) {
        login(phone)
        // The repository is reached through the application's appContainer so its connection state
        // can be polled.
        val realtime = (current.application as ZendaLiaApplication).appContainer.storeRealtimeRepository
        val business = stub.table("processes").values.last { it["status"] == "RUNNING" && it["storeId"] == storeOf(phone) }["processKey"] as String
        // Each round runs pending services, and settle stops once the realtime link is up for this
        // store's open day.
        settle(30) { runServices(); realtime.isRealtimeConnectedForBusiness(business) }
    }

    @Test
    fun d5_approveTaskPendingReview() {
        val app = AppDriver()
        val token = app.openForBusiness("13290000005")
        // The run belongs to the employee and is already stopped, so the owner sees it waiting for
        // review.
        val run = app.runAtStandIn(app.deliveryEmployee(token, "王小二", "13290000105"), stop = true)
        app.ownerOnline("13290000005")
        assertTrue(app.waitFor("王小二 · 送货"))
        app.click("王小二 · 送货")
        assertTrue(app.waitFor("确认审核"))
        app.click("确认审核")
        // The review goes over the socket, so the test waits for the run's status before
        // asserting; reviewerName is stored as 店长.
        app.settle { run["status"] == "COMPLETED" }
        assertEquals("COMPLETED", run["status"])
        assertEquals("店长", run["reviewerName"])
        assertTrue(app.waitFor("今日流程"))
        assertTrue(!app.shows("确认审核"))
    }

    @Test
    fun d6_forceStopAnotherEmployeesRun() {
        val app = AppDriver()
        val token = app.openForBusiness("13290000006")
        val run = app.runAtStandIn(app.deliveryEmployee(token, "李小三", "13290000106"))
        app.ownerOnline("13290000006")
        assertTrue(app.waitFor("李小三 · 送货"))
        app.click("李小三 · 送货")
        assertTrue(app.waitFor("送货任务详情"))
        app.click("更多")
        app.click("强制结束")
        assertTrue(app.waitFor("送货交接"))
        app.click("确认交接")
        // Confirming the handover moves the run to PENDING_REVIEW, and the carried goods count
        // stays at 10.
        app.settle { run["status"] == "PENDING_REVIEW" }
        assertEquals("PENDING_REVIEW", run["status"])
        assertEquals(10L, run["carriedGoodsBoxes"])
    }

    /**
     * A delivery employee's pending delivery to 东街早餐店, left when the employee was disabled; the owner logs in,
     * opens 员工任务分配 from the dashboard, picks the delivery and opens the transfer sheet. Returns the owner's token
     * and the delivery.
     */
    private fun AppDriver.transferSheet(phone: String, employeePhone: String): Pair<String, Rec> {
        val token = openForBusiness(phone)
        deliveryEmployee(token, "赵小四", employeePhone)
        val employee = stub.table("employees").values.last { it["phone"] == employeePhone }
        // The regex takes the first "id" field of the creation response; !! fails if there is
        // none.
        val customer = Regex("\"id\":\"([^\"]+)").find(api("POST", "/api/v1/store/customers",
            """{"customerType":"DELIVERY","name":"东街早餐店","contactName":"李","contactPhone":"13400009999"}""", token))!!.groupValues[1]
        // The delivery of 3 estimated boxes goes to the employee's accountUserId, which was filled
        // in when the employee registered.
        api("POST", "/api/v1/store/customer-delivery-tasks",
            """{"customerId":"$customer","assignedUserId":"${employee["accountUserId"]}","estimatedBoxes":3,"clientRequestId":"${UUID.randomUUID()}"}""", token)
        // The PUT resends the name and phone unchanged, with enabled set to false.
        api("PUT", "/api/v1/store/employees/${employee["id"]}", """{"name":"赵小四","phone":"$employeePhone","enabled":false}""", token)
        login(phone)
        assertTrue(waitFor("员工任务分配"))
        click("员工任务分配")
        assertTrue(follow() is PendingTaskAssignmentActivity)
        assertTrue(waitFor("未分组（1 位客户）"))
        click("未分组（1 位客户）")
        // The customer row is pressed through its contentDescription, which equals the customer's
        // name.
        press(views().first { it.contentDescription == "东街早餐店" })
        assertTrue(waitFor("转交 1 位客户"))
        click("转交 1 位客户")
        assertTrue(waitFor("接收人"))
        return token to stub.table("deliveryTasks").values.single { it["customerId"] == customer }
    }

    @Test
    fun d7_reassignPendingTasks() {
        val app = AppDriver()
        val (_, delivery) = app.transferSheet("13290000007", "13290000107")
        app.click("店长")
        app.tap("转交 1 位客户")
        // The success message sits in its own floating window, so it is polled through floating()
        // rather than shows().
        app.settle { app.floating().contains("已将1位客户分配给店长") }
        assertTrue(app.floating().contains("已将1位客户分配给店长"))
        val owner = app.stub.table("stores").getValue(app.storeOf("13290000007"))["ownerUserId"]
        // The delivery is now assigned to the owner's user id, and the customer leaves the pending
        // list.
        app.settle { delivery["assignedUserId"] == owner }
        assertEquals(owner, delivery["assignedUserId"])
        assertTrue(!app.shows("东街早餐店"))
    }

    @Test
    fun d7_transferOfASelectionThatChangedIsRefused() {
        val app = AppDriver()
        val (token, delivery) = app.transferSheet("13290000027", "13290000127")
        val before = delivery["assignedUserId"]
        // Meanwhile the delivery is cancelled on another phone.
        app.api("POST", "/api/v1/store/customer-delivery-tasks/${delivery["taskKey"]}/cancel",
            """{"clientRequestId":"${UUID.randomUUID()}","reason":"客户今天不要"}""", token)
        // The sheet was opened before the cancel, so it still offers a transfer of a selection
        // that has since changed.
        app.click("店长")
        app.tap("转交 1 位客户")
        app.settle { app.floating().contains("待分配任务已变化，请刷新") }
        assertTrue(app.floating().contains("待分配任务已变化，请刷新"))
        // The refusal closes the receiver sheet and leaves the assignment untouched; the status is
        // CANCELLED from the cancel call.
        assertTrue(!app.shows("接收人"))
        assertEquals(before, delivery["assignedUserId"])
        assertEquals("CANCELLED", delivery["status"])
    }

    @Test
    fun k7_printTaskReceipt() {
        val printer = StubPrinter().start()
        // The printer's port reaches the app through this system property; the finally block
        // clears it and stops the printer even when the test fails.
        System.setProperty("zendalia.printer.port", printer.port.toString())
        try {
            val app = AppDriver()
            val token = app.openForBusiness("13290000017")
            app.runAtStandIn(app.deliveryEmployee(token, "孙小五", "13290000117"), stop = true)
            // login returns the main activity, which is kept so the test can return to it after
            // the printer settings page.
            val main = app.login("13290000017")
            // The phone is on a Wi-Fi network with a loopback address; the printer is saved on 管理 → 文字打印 (K1).
            val connectivity = shadowOf(main.getSystemService(ConnectivityManager::class.java))
            val network = ShadowNetwork.newInstance(71)
            connectivity.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            connectivity.setNetworkCapabilities(network,
                ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
            connectivity.setLinkProperties(network, LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName("127.0.0.2"), 24)) })
            app.click("管理")
            app.click("文字打印")
            app.follow()
            app.click("手动输入 IP")
            app.type("例如 192.168.1.100", "127.0.0.1")
            // The connect button is found by its tag.
            app.press(app.views().first { it.tag == "printer.ip.connect" })
            assertTrue(app.waitFor("已连接并保存到本机"))
            // The test goes back to the main activity after leaving the printer settings page.
            app.current = main
            app.click("店铺")
            assertTrue(app.waitFor("孙小五 · 送货"))
            app.click("孙小五 · 送货")
            assertTrue(app.waitFor("确认审核"))
            app.click("更多")
            app.click("打印任务单")
            assertTrue(app.follow() is TaskPrintActivity)
            assertTrue(app.waitFor("打印送货任务"))
            app.click("选择打印机")
            // The first entry in the picker whose text starts with POS-80 is chosen.
            app.press(app.views().filterIsInstance<TextView>().first { it.text.startsWith("POS-80") })
            app.click("确定")
            // The chosen printer line shows its name, its IP and a 58 mm paper width.
            assertTrue(app.waitFor("打印机：POS-80 · 127.0.0.1 · 58 mm"))
            app.click("打印")
            assertTrue(app.waitFor("已发送到打印机，请查看是否出纸"))
            val job = printer.awaitJobs(1).single()
            // The receipt's loading line is built from runAtStandIn's carried values: 10 boxes, 2
            // empties and 50.00.
            assertTrue(printer.text(job).contains("初始装车 10箱·2个·￥50.00"))
        } finally {
            System.clearProperty("zendalia.printer.port")
            printer.shutdown()
        }
    }

    @Test
    fun n3_viewTaskRoute() {
        val app = AppDriver()
        val token = app.openForBusiness("13290000033")
        val employee = app.deliveryEmployee(token, "周小六", "13290000133")
        val run = app.runAtStandIn(employee)
        // The runner's phone recorded a stop and two route points (N2) and sent them up.
        val at = Instant.now().minusSeconds(600).toString()
        // The batch is sent with the employee's token and holds one STOP, with a location, and two
        // ROUTE records.
        app.api("POST", "/api/v1/store/tasks/${run["taskKey"]}/telemetry", """{"taskKey":"${run["taskKey"]}","batchId":"b1","records":[
            {"id":"s1","kind":"STOP","startedAt":"$at","endedAt":"$at","location":{"latitude":31.23041,"longitude":121.47371,"accuracyMeters":5,"capturedAt":"$at"}},
            {"id":"r1","kind":"ROUTE","startedAt":"$at"},{"id":"r2","kind":"ROUTE","startedAt":"$at"}]}""", employee)
        app.login("13290000033")
        assertTrue(app.waitFor("周小六 · 送货"))
        app.click("周小六 · 送货")
        assertTrue(app.waitFor("送货任务详情"))
        app.click("更多")
        app.click("线路查看")
        // Only the two ROUTE records count as track points, while the STOP's coordinates are shown
        // as the location.
        assertTrue(app.waitFor("轨迹点 2 个"))
        assertTrue(app.shows("位置 31.23041, 121.47371"))
        // The stub keeps all three records for the task.
        assertEquals(3, app.stub.table("tracking").values.count { it["taskKey"] == run["taskKey"] })
    }

    @Test
    fun d6_forceStopOfARunAlreadyStoppedIsRefused() {
        val app = AppDriver()
        val token = app.openForBusiness("13290000016")
        val employee = app.deliveryEmployee(token, "吴小七", "13290000116")
        val run = app.runAtStandIn(employee)
        app.login("13290000016")
        assertTrue(app.waitFor("吴小七 · 送货"))
        app.click("吴小七 · 送货")
        assertTrue(app.waitFor("送货任务详情"))
        app.click("更多")
        // Meanwhile the runner ends the run on their own phone.
        app.update(employee, run, "PENDING_REVIEW")
        app.tap("强制结束")
        // The page reports that the run has already ended, and no handover sheet opens.
        app.settle { app.shows("送货任务已结束") }
        assertTrue(app.shows("送货任务已结束"))
        assertTrue(!app.shows("确认交接"))
        // The version stays where the runner's single update left it, 2, so the refused force stop
        // wrote nothing.
        assertEquals(2L, run.num("version"))
    }
}
