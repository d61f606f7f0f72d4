/*
 * Drives the app under Robolectric as an employee of a newly opened store, to check the
 * self-service pages reached from 管理. Each test builds its own owner, store and employee through
 * the stub's HTTP API in employeeOnAdmin. An optional prepare hook can seed owner-side or
 * employee-side data before the employee logs in. The test then clicks through the UI and checks
 * both the visible text and the rows left in the stub's tables. One stub serves the whole class,
 * so every test uses phone numbers no other test uses and its lookups by phone stay single.
 */
package com.zendalia.deviceinfo.jobs

import android.widget.EditText
import com.zendalia.deviceinfo.AppDriver
import com.zendalia.deviceinfo.gpsFix
import com.zendalia.deviceinfo.stub.num
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The employee self-service jobs (J1–J5): an employee logged in, on 管理. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SelfServiceJobsTest {
    /**
     * Starts the stub once before any test runs; every AppDriver in the class then reads and
     * writes the same tables.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun up() = AppDriver.startStub()
    }

    /**
     * Reorders api's arguments so the token comes second, letting setup calls read as method,
     * token, path, body; it returns whatever api returns.
     */
    private fun AppDriver.send(method: String, token: String, path: String, json: String) = api(method, path, json, token)

    /** A store whose owner added [phone] as an employee and allows off-duty login; the employee logs in and opens 管理. */
    private fun AppDriver.employeeOnAdmin(
        owner: String, phone: String, name: String = "小刘", prepare: (ownerToken: String, employeeToken: String) -> Unit = { _, _ -> },
    ) {
        // The owner's token from registration authorises every owner-side call below, up to the
        // prepare hook.
        val token = registerOwner(owner)
        openStore(token, "一号蛋铺", owner)
        send("POST", token, "/api/v1/store/employees", """{"name":"$name","phone":"$phone"}""")
        // The store is found by the owner's contact phone, so single throws if any earlier test in
        // the shared stub opened a store with the same number.
        val storeId = stub.table("stores").values.single { it["contactPhone"] == owner }["id"]
        send("PUT", token, "/api/v1/store/off-duty-login", """{"storeId":"$storeId","allowed":true}""")
        val employeeId = stub.table("employees").values.single { it["phone"] == phone }["id"]
        // expectedVersion 1 assumes the employee row has not changed since it was added two calls
        // above; the permission change is sent with that version.
        send("PUT", token, "/api/v1/store/employees/$employeeId/permissions", """{"expectedVersion":1,"field":"DELIVERY","enabled":true}""")
        // The hook runs before login, so anything it seeds is already there when the employee's
        // pages first load; the second argument is the token from registering the employee's own
        // phone as a user.
        prepare(token, registerOwner(phone))
        login(phone)
        click("管理")
    }

    /** Presses [text] and settles only briefly, so the realtime service the app asks for can still be run in time. */
    private fun AppDriver.tap(text: String) {
        // Takes the last matching TextView and skips EditTexts, so a field whose typed text equals
        // the label is never pressed.
        press(views().filterIsInstance<android.widget.TextView>().last { it.text.toString() == text && it !is EditText })
        // The predicate is always false, so the settle never ends on a condition and lasts only as
        // long as the small count of 2 allows.
        settle(2) { false }
    }

    /**
     * Exact phone match; single throws if the phone was registered twice or never.
     */
    private fun AppDriver.userId(phone: String) = stub.table("users").values.single { it["phone"] == phone }["id"]

    /** The personal settings [phone] saved at the stand-in (kept by user and store). */
    private fun AppDriver.settingsOf(phone: String) = stub.table("personalSettings").entries.singleOrNull { it.key.startsWith("${userId(phone)}:") }?.value

    /**
     * A new employee has no task today, so the heading counts 0 runs and the empty-list text
     * shows.
     */
    @Test
    fun j1_taskRecords() {
        val app = AppDriver()
        app.employeeOnAdmin("13700002001", "13700002101")
        app.click("任务记录")
        app.follow()
        // The expected date comes from the stub's today(), so the screen and the test use the same
        // date string.
        assertTrue(app.waitFor("${app.stub.today()} · 本人任务 · 共0次"))
        assertTrue(app.shows("暂无任务"))
    }

    @Test
    fun j2_monthlyStatistics() {
        val app = AppDriver()
        app.employeeOnAdmin("13700002002", "13700002102")
        app.click("数据统计")
        app.follow()
        assertTrue(app.waitFor("送货 · 本月汇总"))
        assertTrue(app.shows("${app.stub.today()}  ›"))
    }

    @Test
    fun j3_workCalendar() {
        val app = AppDriver()
        app.employeeOnAdmin("13700002003", "13700002103")
        app.click("员工月度出勤")
        app.follow()
        // day is today's day of the month. On the 17th, for example, the heading reads 截至 17 日,
        // and all 17 days count as unrecorded because a new employee has no work or rest days.
        val day = java.time.LocalDate.parse(app.stub.today()).dayOfMonth
        assertTrue(app.waitFor("截至 $day 日 · 小刘"))
        assertTrue(app.shows("工作 0 天   ·   休息 0 天   ·   未记录 $day 天"))
    }

    @Test
    fun j4_personalSettings() {
        val app = AppDriver()
        app.employeeOnAdmin("13700002004", "13700002104")
        app.click("个人常用设置")
        app.follow()
        assertTrue(app.waitFor("启用内置键盘"))
        // The switch is found by its content description and clicked directly, not through its
        // label text.
        app.views().single { it is android.widget.Switch && it.contentDescription == "启用内置键盘" }.performClick()
        assertTrue(app.waitFor("已自动保存"))
        val stored = app.settingsOf("13700002104")!!
        // Turning the switch off stores false, and this first save leaves the settings row at
        // version 1.
        assertEquals(false, stored["useBuiltInKeyboard"])
        assertEquals(1L, stored["version"])
    }

    @Test
    fun j5_commonRemarks() {
        // Adds a remark, checks that it is stored with personal scope under the employee's user
        // id, then deletes it through the confirm dialog and checks that the row is gone.
        val app = AppDriver()
        app.employeeOnAdmin("13700002005", "13700002105")
        app.click("个人常用设置")
        app.follow()
        app.click("添加")
        app.type("填写常用备注，最多300字", "放门口")
        app.click("保存")
        assertTrue(app.waitFor("常用备注（1条）"))
        assertTrue(app.shows("放门口"))
        val remark = app.stub.table("commonRemarks").values.single { it["text"] == "放门口" }
        assertEquals("personal", remark["scope"])
        assertEquals(app.userId("13700002105"), remark["userId"])
        app.click("删除")
        app.click("确定")
        assertTrue(app.waitFor("常用备注（0条）"))
        assertTrue(app.stub.table("commonRemarks").values.none { it["text"] == "放门口" })
    }

    /** The employee's own delivery run, started and handed over on the Delivery tab, then looked up in 任务记录. */
    @Test
    fun j1_taskRecordDetail() {
        val app = AppDriver()
        // Before login the owner saves one TEXT payment method with expectedVersion 0 and starts
        // the store's business process; fresh UUIDs keep these requests distinct from any sent
        // earlier in the shared stub.
        app.employeeOnAdmin("13790002001", "13790002101") { token, _ ->
            app.send("PUT", token, "/api/v1/store/payment-methods",
                """{"expectedVersion":0,"methods":[{"type":"TEXT","key":"${java.util.UUID.randomUUID()}","name":"银行转账","paymentInformation":"工行 6222 0001","enabled":true}]}""")
            app.send("POST", token, "/api/v1/store/business-processes/start", """{"clientRequestId":"${java.util.UUID.randomUUID()}"}""")
        }
        gpsFix()
        app.click("送货")
        app.click("刷新")
        // tap settles only briefly, so runServices on the next line runs the service this first
        // 开始送货 press asked for.
        app.tap("开始送货")
        app.runServices()
        app.settle { app.shows("装车货物") }
        // The first two text fields get 5 and 50; the 5 is checked at the end as
        // carriedGoodsBoxes.
        app.views().filterIsInstance<EditText>().let { it[0].setText("5"); it[1].setText("50") }
        // The second 开始送货 submits the loading form, and the settle waits until a task assigned to
        // this employee exists in the stub.
        app.tap("开始送货")
        app.settle { app.stub.table("tasks").values.any { it["assignedUserId"] == app.userId("13790002101") } }
        app.click("刷新")
        app.click("结束送货")
        app.settle { app.shows("确认交接") }
        app.click("确认交接")
        val run = app.stub.table("tasks").values.single { it["assignedUserId"] == app.userId("13790002101") }
        // The settle re-reads run's status until the handover has moved it to PENDING_REVIEW.
        app.settle { run["status"] == "PENDING_REVIEW" }
        app.click("管理")
        app.click("任务记录")
        app.follow()
        // 共1次 counts the single run just handed over.
        assertTrue(app.waitFor("${app.stub.today()} · 本人任务 · 共1次"))
        app.click("查看任务详情 ›")
        assertTrue(app.waitFor("历史记录，仅供查看"))
        assertTrue(app.shows("送货任务 · 待审核"))
        assertTrue(app.shows("任务编号 ${run["taskNumber"]}"))
        assertEquals("PENDING_REVIEW", run["status"])
        assertEquals(5L, run["carriedGoodsBoxes"])
    }

    @Test
    fun j4_collectionChannels() {
        val app = AppDriver()
        app.employeeOnAdmin("13790002004", "13790002104") { token, _ ->
            val all = """{"CASH":true,"WECHAT":true,"ALIPAY":true,"OTHER":false,"COMBINED":true}"""
            // The store enables CASH, WECHAT, ALIPAY and OTHER as channels, and all turns on every
            // option except OTHER for both the STORE and the DELIVERY scene.
            app.send("PUT", token, "/api/v1/store/payment-methods",
                """{"expectedVersion":0,"methods":[],"collectionChannels":[{"type":"CASH","enabled":true},{"type":"WECHAT","enabled":true},""" +
                    """{"type":"ALIPAY","enabled":true},{"type":"OTHER","enabled":true}],"collectionSceneSettings":{"STORE":$all,"DELIVERY":$all}}""")
        }
        app.click("个人常用设置")
        app.follow()
        assertTrue(app.waitFor("记入欠账"))
        // Moving cash down one place turns a CASH, WECHAT, ALIPAY order into WECHAT, CASH, ALIPAY,
        // which is what the asserts below expect.
        app.press(app.views().single { it.contentDescription == "下移现金" })
        assertTrue(app.waitFor("已自动保存"))
        app.views().single { it.contentDescription == "支付宝 开关" }.performClick()
        // The 支付宝 switch causes a second save, so version 2 means both changes are stored.
        app.settle { app.settingsOf("13790002104")?.num("version") == 2L }
        val stored = app.settingsOf("13790002104")!!
        val storeId = app.stub.table("stores").values.single { it["contactPhone"] == "13790002004" }["id"]
        // Delivery preferences are keyed by store id, so the owner's store id selects this store's
        // entry.
        val delivery = ((stored["deliveryCollectionPreferences"] as Map<*, *>)[storeId] as Map<*, *>)
        // Only TextViews tagged with the payment.channel.title. prefix count, and the first three
        // on screen must follow the saved order.
        assertEquals(listOf("微信", "现金", "支付宝"), app.views().filterIsInstance<android.widget.TextView>()
            .filter { it.tag?.toString()?.startsWith("payment.channel.title.") == true }.map { it.text.toString() }.take(3))
        // trim('"') removes any surrounding quotes from the stored entries before they are
        // compared with plain names.
        assertEquals(listOf("WECHAT", "CASH"), (delivery["order"] as List<*>).take(2).map { it.toString().trim('"') })
        assertEquals(listOf("ALIPAY"), (delivery["disabledOptions"] as List<*>).map { it.toString().trim('"') })
    }

    @Test
    fun j5_importAndEditRemarks() {
        val app = AppDriver()
        // The employee's own token saves version 0 settings that carry an old-style remarks list,
        // and 导入旧备注 offers that list to import.
        app.employeeOnAdmin("13790002005", "13790002105") { _, employeeToken ->
            app.send("PUT", employeeToken, "/api/v1/session/common-settings",
                """{"expectedAccountId":"${app.userId("13790002105")}","version":0,"remarks":["放门卫室"],"useBuiltInKeyboard":true}""")
        }
        app.click("个人常用设置")
        app.follow()
        app.click("导入旧备注")
        // Item 0 is the only old remark, 放门卫室.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().let { shadowOf(it).clickOnItem(0) }
        app.settle { app.views().any { it is EditText } }
        app.click("保存")
        assertTrue(app.waitFor("常用备注（1条）"))
        val remark = app.stub.table("commonRemarks").values.single { it["userId"] == app.userId("13790002105") }
        assertEquals("放门卫室", remark["text"])
        // Clicking the imported remark opens it for editing. Saving replaces its text and leaves
        // the row at version 2.
        app.click("放门卫室")
        app.type("填写常用备注，最多300字", "放门卫室，电话联系")
        app.click("保存")
        assertTrue(app.waitFor("放门卫室，电话联系"))
        assertEquals("放门卫室，电话联系", remark["text"])
        assertEquals(2L, remark["version"])
    }
}
