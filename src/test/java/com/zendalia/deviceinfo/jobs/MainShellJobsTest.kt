/*
 * Robolectric tests that drive the app's main shell through AppDriver against a stub backend
 * started once per class, checking which bottom tabs appear, which title heads the screen and
 * which activity each menu entry or page control starts. tabs() reads the content descriptions of
 * shown views inside the LiquidGlassBottomNavigation, keeping only the five known labels. clickTag
 * finds a tagged view and clicks its nearest clickable ancestor. started() waits for a queued
 * activity start and takes it off the queue, so each assertion sees only starts made since the
 * previous call. addEmployee builds an employee entirely through the API, which lets the employee
 * test log in under a narrower set of permissions.
 */
package com.zendalia.deviceinfo.jobs

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import com.zendalia.deviceinfo.AppDriver
import com.zendalia.deviceinfo.MainActivity
import com.zendalia.deviceinfo.stub.verificationCode
import com.zendalia.deviceinfo.ui.LiquidGlassBottomNavigation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The main shell (issue 9): tabs, titles, the management menu, the detail page and the activities it starts. */
@RunWith(RobolectricTestRunner::class)
class MainShellJobsTest {
    /**
     * TABS holds every tab label in on-screen order; it is both the owner's expected tab list and
     * the filter tabs() uses to drop unrelated content descriptions.
     */
    companion object {
        @BeforeClass @JvmStatic fun up() = AppDriver.startStub()
        private val TABS = listOf("送货", "进货", "店铺", "客户", "管理")
    }

    /** The bottom-navigation tabs on screen, in order. */
    private fun AppDriver.tabs() = views().filterIsInstance<LiquidGlassBottomNavigation>().flatMap { all(it) }
        .filter { it.isShown }.mapNotNull { it.contentDescription?.toString() }.filter { it in TABS }

    private fun AppDriver.clickTag(tag: String) {
        // Matching is on tag equality, and the first matching view wins; a missing tag fails with
        // the texts on screen so the failure shows what was there instead.
        var view: View? = views().firstOrNull { it.tag == tag } ?: error("no view tagged $tag: ${texts()}")
        // The tag can sit on an inner view while the click listener is on a container, so the loop
        // climbs parents until one is clickable; if none is, view ends up null.
        while (view != null && !view.isClickable) view = view.parent as? View
        // With no clickable ancestor, the `!!` throws instead of the click being silently skipped.
        view!!.performClick()
        // The predicate never holds, so settling never ends early and the click's effects get the
        // full settling pass.
        settle { false }
    }

    /** The class of the activity the shell started last (taken off the list, not built). */
    private fun AppDriver.started(): String? {
        // peekNextStartedActivity only looks at the queue, so the wait does not consume the start
        // it is waiting for.
        settle { shadowOf(current).peekNextStartedActivity() != null }
        // nextStartedActivity removes the intent, so back-to-back calls each report a fresh start;
        // for example "com.zendalia.deviceinfo.PrinterActivity" becomes "PrinterActivity".
        return shadowOf(current).nextStartedActivity?.component?.className?.substringAfterLast('.')
    }

    /** Adds [phone] as an enabled employee of the owner's store, on duty today, with [permissions]. */
    private fun AppDriver.addEmployee(ownerToken: String, phone: String, vararg permissions: String): String {
        api("POST", "/api/v1/store/employees", """{"name":"员工$phone","phone":"$phone","enabled":true}""", ownerToken)
        // The id is read from the stub's employees table rather than the response; `single` fails
        // if the phone matches no row or more than one.
        val id = stub.table("employees").values.single { it["phone"] == phone }["id"] as String
        permissions.forEachIndexed { i, field ->
            api("PUT", "/api/v1/store/employees/$id/permissions", """{"field":"$field","enabled":true,"expectedVersion":${i + 1}}""", ownerToken)
        }
        api("PUT", "/api/v1/store/employees/$id/work-status", """{"status":"WORK","expectedVersion":1}""", ownerToken)
        // Callers use the returned id for later employee PUTs, such as disabling the employee.
        return id
    }

    @Test fun shell_opensOnTheTabTheSessionAllows_withItsTitle() {
        val app = AppDriver()
        // ownerInMainShell registers the owner, opens the named store and lands in MainActivity.
        app.ownerInMainShell("13100000900", "壳一蛋铺")
        // An owner may use every tab; the shell opens on the store page, whose title heads the screen.
        assertEquals(TABS, app.tabs())
        // The first text on screen is taken to be the page title.
        assertEquals("店铺中心", app.texts().first())
        // Leaving the shell on the purchase tab is what the second start has to remember.
        app.click("进货")
        // The next start opens on the tab last shown, under its own title.
        val again = AppDriver()
        assertTrue(again.start() is MainActivity)
        assertTrue(again.waitFor("开始进货"))
        assertEquals("进货", again.texts().first())
        val storeId = again.stub.table("stores").values.single { it["name"] == "壳一蛋铺" }["id"]
        // The shell's launch intent has to carry the store's id, as stored in the stub, under the
        // ACTIVE_STORE_ID extra.
        assertEquals(storeId, again.current.intent.getStringExtra("com.zendalia.deviceinfo.ACTIVE_STORE_ID"))
    }

    @Test fun shell_eachTabOpensItsPage() {
        val app = AppDriver()
        app.ownerInMainShell("13100000901", "壳二蛋铺")
        // pages maps each tab to a text found only on its page, and titles maps it to the heading;
        // the store tab is left out and checked separately below.
        val pages = mapOf("送货" to "开始送货", "进货" to "开始进货", "客户" to "今日送货客户", "管理" to "资金转账")
        val titles = mapOf("送货" to "送货", "进货" to "进货", "客户" to "客户管理", "管理" to "管理中心")
        for ((tab, page) in pages) {
            app.click(tab)
            // The tab name is the assertion message, so a failure names the tab.
            assertTrue(tab, app.waitFor(page))
            assertEquals(titles[tab], app.texts().first())
        }
        // Back on the store page, the stock the stand-in holds for the store (100 boxes, 20 empties) shows.
        app.click("店铺")
        assertTrue(app.waitFor("100 箱"))
        assertTrue(app.shows("20 个"))
        assertEquals("店铺中心", app.texts().first())
    }

    @Test fun shell_aTabTheSessionDoesNotAllowIsNotShown() {
        val app = AppDriver()
        val owner = app.registerOwner("13100000910")
        app.openStore(owner, "壳三蛋铺", "13100000910")
        // The employee is granted only DELIVERY, which should narrow the shell to the delivery and
        // management tabs.
        app.addEmployee(owner, "13100000911", "DELIVERY")
        app.start()
        app.click("验证码登录")
        app.type("请输入11位手机号", "13100000911")
        app.click("获取验证码")
        // Waits until the stub has issued a LOGIN code for this phone, then types that same code.
        app.settle { app.stub.verificationCode("13100000911", "LOGIN") != null }
        app.type("请输入验证码", app.stub.verificationCode("13100000911", "LOGIN")!!)
        app.click("登录")
        app.settle { shadowOf(app.current).peekNextStartedActivity() != null }
        // follow() moves the driver onto the activity the login started.
        app.follow()
        // Skips the prompt shown after login so the next started activity is the shell.
        app.click("暂不设置")
        app.settle { shadowOf(app.current).peekNextStartedActivity() != null }
        assertTrue(app.follow() is MainActivity)
        // A delivery-only employee sees delivery and management, and the shell opens on delivery.
        assertTrue(app.waitFor("开始送货"))
        assertEquals(listOf("送货", "管理"), app.tabs())
        assertEquals("送货", app.texts().first())
        assertFalse(app.shows("店铺中心"))
        // The employee's menu holds the employee's own items.
        app.click("管理")
        assertTrue(app.shows("员工月度出勤"))
        // Each clickTag is paired with started(), which takes that start off the queue before the
        // next entry is clicked.
        app.clickTag("management-action-employee_work_month")
        assertEquals("EmployeeWorkMonthActivity", app.started())
        app.clickTag("management-action-employee_task_records")
        assertEquals("EmployeeTaskHistoryActivity", app.started())
        app.clickTag("management-action-employee_tutorials")
        assertEquals("TutorialsActivity", app.started())
    }

    @Test fun shell_managementMenuStartsEachActivity() {
        val app = AppDriver()
        app.ownerInMainShell("13100000902", "壳四蛋铺")
        app.click("管理")
        // Keys are the suffixes of the menu entries' "management-action-" tags, and values are the
        // simple class names started() returns.
        val activities = mapOf(
            "business_history" to "BusinessHistoryActivity",
            "personal_common_settings" to "PersonalCommonSettingsActivity",
            "operating_loss" to "StoreOperatingLossActivity",
            "text_print" to "PrinterActivity",
            "fund_transfer" to "StoreFundTransferActivity",
            "information_templates" to "InformationTemplatesActivity",
        )
        for ((action, activity) in activities) {
            app.clickTag("management-action-$action")
            // The action name is the message, so a failure says which entry started the wrong
            // activity.
            assertEquals(action, activity, app.started())
        }
        app.clickTag("management-service-point-section")
        assertEquals("ServicePointActivity", app.started())
        // The account page opens as the detail page over the shell.
        app.click("店铺资料")
        assertTrue(app.waitFor("退出登录"))
        assertTrue(app.shows("壳四蛋铺"))
    }

    @Test fun shell_detailPageOpensAndCloses() {
        val app = AppDriver()
        app.ownerInMainShell("13100000903", "壳五蛋铺")
        app.click("管理")
        app.click("帮助与反馈")
        assertTrue(app.waitFor("我的记录"))
        // While the detail page is open, the bottom navigation shows no tabs.
        assertTrue(app.tabs().isEmpty())
        app.current.onBackPressed()
        // Back closes the detail page; settling waits until tabs are visible again before
        // comparing them.
        app.settle { app.tabs().isNotEmpty() }
        assertEquals(TABS, app.tabs())
        assertEquals("管理中心", app.texts().first())
    }

    @Test fun shell_resultsReachTheirHandlers() {
        val app = AppDriver()
        app.ownerInMainShell("13100000904")
        app.click("管理")
        app.clickTag("management-action-fund_transfer")
        // The start is taken off the queue, and an OK result for it is fed back so the shell's
        // result handler runs.
        val transfer = shadowOf(app.current).nextStartedActivity
        shadowOf(app.current).receiveResult(transfer, Activity.RESULT_OK, null)
        assertTrue(app.waitFor("转账已完成"))
        app.clickTag("management-action-information_templates")
        val templates = shadowOf(app.current).nextStartedActivity
        shadowOf(app.current).receiveResult(templates, Activity.RESULT_OK, null)
        assertTrue(app.waitFor("信息模板已保存"))
        // A refused notification permission leaves a warning.
        app.current.onRequestPermissionsResult(731, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(app.waitFor("通知权限未开启"))
    }

    @Test fun shell_pagesStartTheActivitiesOnlyTheShellStarts() {
        val app = AppDriver()
        val owner = app.registerOwner("13100000905")
        app.openStore(owner, "壳六蛋铺", "13100000905")
        // A delivery promised to an employee who has since been stopped waits for a new assignee.
        app.registerOwner("13100000906")
        val employee = app.addEmployee(owner, "13100000906", "DELIVERY")
        // The customer id is the first "id" string in the create response; `!!` fails if there is
        // none.
        val customer = Regex("\"id\":\"([^\"]+)\"").find(
            app.api("POST", "/api/v1/store/customers", """{"customerType":"DELIVERY","name":"东街饭店"}""", owner),
        )!!.groupValues[1]
        val staffUser = app.stub.table("users").values.single { it["phone"] == "13100000906" }["id"]
        app.api("POST", "/api/v1/store/customer-delivery-tasks",
            """{"customerId":"$customer","assignedUserId":"$staffUser","clientRequestId":"shell-905"}""", owner)
        // Re-saving the employee with enabled false stops them, which leaves the task needing a
        // new assignee and brings up the 员工任务分配 entry.
        app.api("PUT", "/api/v1/store/employees/$employee", """{"name":"员工13100000906","phone":"13100000906","enabled":false}""", owner)
        app.login("13100000905")
        // (Robolectric keeps the window of an activity GONE to the app, so the first page's read waits for a page change.)
        app.click("送货")
        // Switching away from the store tab and back forces the page change the comment above
        // relies on.
        app.click("店铺")
        assertTrue(app.waitFor("员工任务分配"))
        app.click("员工任务分配")
        assertEquals("PendingTaskAssignmentActivity", app.started())
        app.click("今日客户")
        assertEquals("StoreTodayCustomersActivity", app.started())
        app.click("客户")
        // Quick actions on the customer page are reached by tag and have to start their activities
        // through the shell, as the store-page entries above do.
        app.clickTag("customer-quick-today-delivery")
        assertEquals("TodayPendingDeliveryActivity", app.started())
        app.click("管理")
        app.clickTag("management-referral-rewards")
        assertEquals("ReferralRewardsActivity", app.started())
    }
}
