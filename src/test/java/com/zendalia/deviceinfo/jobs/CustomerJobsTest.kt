/*
 * Drives the Customer tab's jobs end to end under Robolectric. Most tests seed groups and
 * customers through api calls in ownerOnCustomerTab's seed lambda, which runs after the store is
 * opened and before the UI login. They then tap through the tab by visible labels and check the
 * rows the stub stored. Helpers parse ids out of the raw JSON answers with regexes. customerNamed
 * looks customers up by name across the whole table, and the stub is started once and shared, so
 * every test uses its own phone and customer names.
 */
package com.zendalia.deviceinfo.jobs

import android.os.Looper
import android.widget.EditText
import com.zendalia.deviceinfo.AppDriver
import com.zendalia.deviceinfo.MainActivity
import com.zendalia.deviceinfo.data.OnlineNetworkState
import com.zendalia.deviceinfo.ui.CustomerBusinessType
import com.zendalia.deviceinfo.stub.attendance
import com.zendalia.deviceinfo.stub.num
import com.zendalia.deviceinfo.stub.permissionsOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** The Customer tab's jobs (G1–G19), each run from the start against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CustomerJobsTest {
    companion object {
        @BeforeClass @JvmStatic
        fun up() = AppDriver.startStub()
    }

    /** An owner with a ready store (customers and groups made at the stand-in first), logged in: the Customer tab. */
    private fun AppDriver.ownerOnCustomerTab(phone: String, seed: (String) -> Unit = {}) {
        val token = registerOwner(phone)
        openStore(token, "一号蛋铺", phone)
        // Seeding runs between opening the store and logging in, so the seeded records exist
        // before the UI session begins.
        seed(token)
        login(phone)
        click("客户")
    }

    /**
     * A shorthand POST that returns the answer text, which the seed helpers search for ids.
     */
    private fun AppDriver.post(token: String, path: String, json: String) = api("POST", path, json, token)

    /**
     * Takes the first quoted "id" value in the answer; !! throws if there is none.
     */
    private fun AppDriver.seedGroup(token: String, name: String, type: String = "DELIVERY"): String =
        Regex("\"id\":\"([^\"]+)\"").find(post(token, "/api/v1/store/customer-groups", """{"name":"$name","customerType":"$type"}"""))!!
            .groupValues[1]

    /**
     * Accepts the id quoted or unquoted, but only as digits. groupId is appended inside the outer
     * object only when given, so g1 adds ,"groupId":"g1" after initialProfile. debt becomes the
     * customer's starting amountBalance.
     */
    private fun AppDriver.seedCustomer(
        token: String, name: String, type: String = "DELIVERY", groupId: String? = null, contact: String = "", debt: String = "0",
    ): String =
        Regex("\"id\":\"?([0-9]+)").find(
            post(token, "/api/v1/store/customers",
                """{"customerType":"$type","name":"$name","contactName":"$contact","initialProfile":{"amountBalance":"$debt"}""" +
                    """${groupId?.let { ",\"groupId\":\"$it\"" } ?: ""}}"""),
        )!!.groupValues[1]

    /**
     * single runs over the whole table that this class's tests share, so a name stored twice makes
     * it throw.
     */
    private fun AppDriver.customerNamed(name: String) = stub.table("customers").values.single { it["name"] == name }

    /** Clicks the first shown text that starts with [prefix] (a row whose label carries a count or a state). */
    private fun AppDriver.clickStarting(prefix: String) = click(texts().first { it.startsWith(prefix) })

    /** Types into the [index]th field on screen (editors whose fields carry no hint). */
    private fun AppDriver.typeField(index: Int, value: String) {
        // setText fills the field directly, and the index follows view order on screen.
        views().filterIsInstance<EditText>()[index].setText(value)
    }


    @Test
    fun g1_browseAndSearchCustomersByGroup() {
        val app = AppDriver()
        app.ownerOnCustomerTab("13600000001") { token ->
            val east = app.seedGroup(token, "东区")
            app.seedCustomer(token, "李记面馆", groupId = east)
            app.seedCustomer(token, "张家饭店")
        }
        // Two delivery customers in all: one in 东区 and one ungrouped.
        assertTrue(app.waitFor("全部送货客户  2位"))
        app.clickStarting("东区")
        assertTrue(app.waitFor("李记面馆"))
        assertFalse(app.shows("张家饭店"))
        // Goes back from the group to the tab, where the search box is.
        app.current.onBackPressed()
        app.type("搜索客户名称或电话", "张家")
        assertTrue(app.waitFor("1 位客户"))
        assertTrue(app.shows("张家饭店"))
        assertFalse(app.shows("李记面馆"))
        // The seeded group's id is stored on the customer.
        assertEquals(app.stub.table("groups").values.single { it["name"] == "东区" }["id"], app.customerNamed("李记面馆")["groupId"])
    }

    @Test
    fun g3_quickAddTodaysTask() {
        val app = AppDriver()
        app.ownerOnCustomerTab("13600000003") { token -> app.seedCustomer(token, "赵氏超市", groupId = app.seedGroup(token, "南区")) }
        app.click("送货")
        app.click("添加客户")
        app.type("输入客户名称搜索", "赵氏")
        // The search row shows the customer's group and that no task has been started for it yet.
        assertTrue(app.waitFor("南区 · 尚未发起"))
        app.click("发起任务")
        // The first 发起任务 is on the row; the second confirms in the dialog.
        assertTrue(app.waitFor("发起送货任务？"))
        app.click("发起任务")
        assertTrue(app.waitFor("取消送货"))
        assertTrue(app.shows("赵氏超市"))
        val task = app.stub.table("deliveryTasks").values.single { it["customerId"] == app.customerNamed("赵氏超市")["id"] }
        assertEquals("PENDING", task["status"])
        // The task is scheduled for the stub's today.
        assertEquals(app.stub.today(), task["scheduledDate"])
    }

    /** Finds [name] by the Customer tab's search box, which shows its card. */
    private fun AppDriver.findCustomer(name: String) {
        type("搜索客户名称或电话", name)
        // The search must narrow the list to exactly one card; otherwise check fails with the
        // screen's texts.
        check(waitFor("1 位客户")) { "no card for $name: ${texts()}" }
    }

    @Test
    fun g4_viewCustomerProfile() {
        val app = AppDriver()
        app.ownerOnCustomerTab("13600000004") { token -> app.seedCustomer(token, "孙记粮油", contact = "孙大姐") }
        app.findCustomer("孙记粮油")
        app.click("资料")
        assertTrue(app.waitFor("送货客户详情"))
        assertTrue(app.shows("孙大姐"))
        // Being the only customer, it is ungrouped and first in order.
        assertTrue(app.shows("未分组 · 第1位"))
        assertEquals("孙大姐", app.customerNamed("孙记粮油")["contactName"])
    }

    @Test
    fun g5_editAndSaveCustomerProfile() {
        val app = AppDriver()
        app.ownerOnCustomerTab("13600000005") { token -> app.seedCustomer(token, "周记水果") }
        app.findCustomer("周记水果")
        app.click("资料")
        assertTrue(app.waitFor("送货客户详情"))
        app.click("联系人")
        // The first field of the contact editor gets the new name.
        app.typeField(0, "周老板")
        app.click("保存")
        assertTrue(app.waitFor("周老板"))
        assertEquals("周老板", app.customerNamed("周记水果")["contactName"])
        // One saved edit raises profileVersion to 2.
        assertEquals(2L, app.customerNamed("周记水果")["profileVersion"])
    }

    @Test
    fun g2_createCustomer() {
        val app = AppDriver()
        app.ownerOnCustomerTab("13600000002")
        app.click("添加客户")
        app.click("送货客户")
        app.type("输入客户名称搜索", "王记早餐")
        app.click("添加客户")
        assertTrue(app.waitFor("完善客户资料"))
        assertTrue(app.shows("王记早餐"))
        val stored = app.customerNamed("王记早餐")
        assertEquals("DELIVERY", stored["customerType"])
        // A newly created customer is stored ACTIVE.
        assertEquals("ACTIVE", stored["status"])
    }

    /** A creation whose answer is lost offers 重试 on the search sheet; once the stand-in answers, 重试 settles it. */
    @Test
    fun g2_retryAfterLostCreationAnswer() {
        val app = AppDriver()
        app.ownerOnCustomerTab("13600000022")
        app.click("添加客户")
        app.click("送货客户")
        app.type("输入客户名称搜索", "钱记早餐")
        // Only the answer to the next write is dropped. finally clears this flag and dropAnswers,
        // so the shared stub answers again even if the wait fails.
        app.stub.dropAnswersFromNextWrite = true
        try {
            app.click("添加客户")
            assertTrue(app.waitFor("重试"))
        } finally {
            app.stub.dropAnswersFromNextWrite = false
            app.stub.dropAnswers = false
        }
        // Moves the main looper's clock 61 seconds ahead, running whatever was posted for that
        // span, before waiting for the network to count as available.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        app.settle { OnlineNetworkState.available.value }
        // 重试 sends the creation again.
        app.click("重试")
        assertTrue(app.waitFor("完善客户资料"))
        // There is exactly one row, so the retry did not add a second customer next to the one
        // whose answer was lost.
        assertEquals(1, app.stub.table("customers").values.count { it["name"] == "钱记早餐" })
    }

    /** The field under the label [label] (the simple profile's fields carry their label above them). */
    private fun AppDriver.fieldUnder(label: String): EditText =
        (views().filterIsInstance<android.widget.TextView>().first { it.text.toString() == label }.parent as android.view.ViewGroup)
            .getChildAt(1) as EditText

    /**
     * The simple profile follows a quick creation that asks for it; no tap of the app's own screens asks so, so the
     * Customer tab's creation entry is called with simpleProfile = true, as its callers would.
     */
    @Test
    fun g6_simpleProfile() {
        val app = AppDriver()
        app.ownerOnCustomerTab("13690000006")
        (app.current as MainActivity).customerPageView.showNewCustomerDialog(CustomerBusinessType.DELIVERY, simpleProfile = true)
        // Waits until the sheet's 添加并完善资料 button shows.
        app.settle { app.shows("添加并完善资料") }
        app.type("请输入客户名称", "吴记包子铺")
        app.click("添加并完善资料")
        // Adding opens the simple profile titled 送货客户信息.
        assertTrue(app.waitFor("送货客户信息"))
        assertEquals("DELIVERY", app.customerNamed("吴记包子铺")["customerType"])
        app.fieldUnder("联系人（选填）").setText("吴师傅")
        // Presses the last view with the save text, the one on the profile sheet.
        app.press(app.views().filterIsInstance<android.widget.TextView>().last { it.text.toString() == "保存信息" })
        assertTrue(app.waitFor("客户资料已保存"))
        // The profile sheet closes once saving succeeds.
        assertFalse(app.shows("送货客户信息"))
        assertEquals("吴师傅", app.customerNamed("吴记包子铺")["contactName"])
    }

    /** Deleting is offered on an employee's profile page (an owner's managed profile is the restricted one, without it). */
    @Test
    fun g7_deleteCustomer() {
        val app = AppDriver()
        val owner = app.registerOwner("13600000007")
        app.openStore(owner, "一号蛋铺", "13600000007")
        app.seedCustomer(owner, "吕记")
        val pending = app.seedCustomer(owner, "严记")
        // A pending delivery for 严记, assigned to the owner, is what gets its deletion refused
        // below.
        app.post(owner, "/api/v1/store/customer-delivery-tasks", """{"customerId":"$pending","assignedUserId":"${app.stub.sessions.getValue(owner).userId}",""" +
            """"estimatedBoxes":3,"clientRequestId":"${java.util.UUID.randomUUID()}"}""")
        // Registers the account for the employee's phone before the owner adds the employee row.
        app.registerOwner("13600000107")
        app.post(owner, "/api/v1/store/employees", """{"name":"小吕","phone":"13600000107"}""")
        val employee = app.stub.table("employees").values.single { it["phone"] == "13600000107" }
        // Lets the employee deliver to every customer through the all-customers group.
        app.stub.permissionsOf(employee).apply { put("deliveryEnabled", true); put("deliveryGroupIds", listOf("all-customers")) }
        // Marks the employee as having worked today.
        app.stub.attendance(employee)[app.stub.today()] = com.zendalia.deviceinfo.stub.rec("worked" to true)
        app.login("13600000107")
        app.click("客户")
        // A customer with a pending delivery is refused, with the reason, and stays.
        app.findCustomer("严记")
        app.click("资料")
        assertTrue(app.waitFor("客户资料"))
        app.click("删除客户")
        assertTrue(app.waitFor("确定删除客户“严记”吗？删除后不能恢复。"))
        // The confirm dialog's button shares its text with the page's button; the last match is
        // the dialog's.
        app.press(app.views().filterIsInstance<android.widget.TextView>().last { it.text.toString() == "删除客户" })
        assertTrue(app.waitFor("客户还有待送货任务，不能删除"))
        assertEquals("ACTIVE", app.customerNamed("严记")["status"])
        app.current.onBackPressed()
        app.findCustomer("吕记")
        app.click("资料")
        assertTrue(app.waitFor("客户资料"))
        app.click("删除客户")
        assertTrue(app.waitFor("确定删除客户“吕记”吗？删除后不能恢复。"))
        app.click("删除客户")
        // Waits up to 3 for the stored status to change; the assert after it reports a clear
        // mismatch if it never does.
        app.settle(3) { app.customerNamed("吕记")["status"] == "DISABLED" }
        assertEquals("DISABLED", app.customerNamed("吕记")["status"])
        // With the search still narrowed to 吕记, no card line is left once the customer is deleted.
        app.settle(3) { !app.shows("送货客户 · 未分组") }
        assertFalse(app.shows("送货客户 · 未分组"))
    }

    @Test
    fun g8_setDeliveryPlan() {
        val app = AppDriver()
        app.ownerOnCustomerTab("13600000008") { token -> app.seedCustomer(token, "吴记包子") }
        app.findCustomer("吴记包子")
        app.click("展开")
        app.click("修改预估")
        // Field 0 is the interval in days, and field 1 is the number of boxes per delivery.
        app.typeField(0, "2")
        app.typeField(1, "3")
        app.click("保存")
        assertTrue(app.waitFor("送货预估：2天 / 3箱"))
        val stored = app.customerNamed("吴记包子")
        assertEquals(2L, stored["deliveryIntervalDays"])
        assertEquals(3L, stored["boxesPerDelivery"])
    }

    @Test
    fun g9_setPurchaseProduction() {
        val app = AppDriver()
        app.ownerOnCustomerTab("13600000009") { token -> app.seedCustomer(token, "卫家养殖场", type = "PURCHASE") }
        app.findCustomer("卫家养殖场")
        app.click("展开")
        app.click("修改预估")
        // A purchase customer's editor has one field: the expected daily production in boxes.
        app.typeField(0, "40")
        app.click("保存")
        assertTrue(app.waitFor("每日预计产量：40箱/天"))
        assertEquals(40L, app.customerNamed("卫家养殖场")["dailyExpectedProduction"])
    }

    @Test
    fun g10_scheduleAndCancelTodaysDelivery() {
        val app = AppDriver()
        app.ownerOnCustomerTab("13600000010") { token -> app.seedCustomer(token, "郑记豆浆") }
        app.findCustomer("郑记豆浆")
        app.click("安排送货")
        // The second 安排送货 confirms the one tapped on the card.
        app.click("安排送货")
        assertTrue(app.waitFor("取消任务"))
        val task = app.stub.table("deliveryTasks").values.single { it["customerId"] == app.customerNamed("郑记豆浆")["id"] }
        assertEquals("PENDING", task["status"])
        app.click("取消任务")
        app.click("取消本次")
        assertTrue(app.waitFor("安排送货"))
        assertFalse(app.shows("取消任务"))
        // task is the row read before cancelling, so the stub changes that same map in place.
        assertEquals("CANCELLED", task["status"])
        assertEquals("CANCEL_ONCE", task["cancellationAction"])
    }

    @Test
    fun g11_scheduleTodaysPurchase() {
        val app = AppDriver()
        app.ownerOnCustomerTab("13600000011") { token -> app.seedCustomer(token, "蒋家鸡场", type = "PURCHASE") }
        app.findCustomer("蒋家鸡场")
        app.click("安排进货")
        assertTrue(app.waitFor("进货日期"))
        app.click("安排进货")
        assertTrue(app.waitFor("待进货"))
        val task = app.stub.table("purchaseTasks").values.single { it["customerId"] == app.customerNamed("蒋家鸡场")["id"] }
        assertEquals("PENDING", task["status"])
        // The purchase is scheduled for the stub's today.
        assertEquals(app.stub.today(), task["scheduledDate"])
    }

    @Test
    fun g12_tasksForSelectedCustomers() {
        val app = AppDriver()
        app.ownerOnCustomerTab("13600000012") { token ->
            val west = app.seedGroup(token, "西区")
            app.seedCustomer(token, "韩记", groupId = west)
            app.seedCustomer(token, "杨记", groupId = west)
        }
        app.clickStarting("西区")
        app.click("全选")
        // 全选 selects both customers in 西区: 2 of 2.
        assertTrue(app.waitFor("已选2/2"))
        app.click("安排送货")
        assertTrue(app.waitFor("已选择 2 位客户"))
        app.click("批量安排送货")
        // Both customers get a task, with 2 succeeded and none skipped or failed.
        assertTrue(app.waitFor("成功 2 · 跳过 0 · 失败 0"))
        val ids = listOf(app.customerNamed("韩记")["id"], app.customerNamed("杨记")["id"])
        assertEquals(ids.toSet(), app.stub.table("deliveryTasks").values.filter { it["status"] == "PENDING" && it["customerId"] in ids }
            .map { it["customerId"] }.toSet())
    }

    @Test
    fun g13_quickCollection() {
        val app = AppDriver()
        app.ownerOnCustomerTab("13600000013") { token -> app.seedCustomer(token, "许记", debt = "50") }
        app.findCustomer("许记")
        app.click("展开")
        app.click("结算收款")
        assertTrue(app.waitFor("客户当前总欠款"))
        app.type("输入实收金额", "30")
        app.click("确认收款")
        // A debt of 50, less the 30 received, leaves ¥20.
        assertTrue(app.waitFor("¥20"))
        assertEquals("20.00", app.customerNamed("许记")["amountBalance"])
    }

    @Test
    fun g14_customerHistory() {
        val app = AppDriver()
        app.ownerOnCustomerTab("13600000014") { token -> app.seedCustomer(token, "朱记") }
        app.findCustomer("朱记")
        app.click("展开")
        app.click("历史记录")
        assertTrue(app.waitFor("朱记 · 送货记录"))
        // A new customer has no delivery history, so the list loads 0 of 0.
        assertTrue(app.waitFor("已加载0条，共0条"))
        assertEquals(0, app.stub.table("deliveryTasks").values.count { it["customerId"] == app.customerNamed("朱记")["id"] })
    }

    @Test
    fun g15_deliveryOrder() {
        val app = AppDriver()
        app.ownerOnCustomerTab("13600000015") { token ->
            app.seedCustomer(token, "秦记")
            app.seedCustomer(token, "尤记")
        }
        app.findCustomer("尤记")
        app.clickStarting("送货客户 · 未分组")
        // 尤记 was seeded second, so it sits 2nd of 2 among the ungrouped.
        assertTrue(app.waitFor("尤记当前在“未分组”第2位，共2位"))
        // Moves 尤记 to position 1.
        app.typeField(0, "1")
        app.click("保存")
        assertTrue(app.waitFor("送货顺序 01"))
        // Its stored order now comes before 秦记's.
        assertTrue(app.customerNamed("尤记").num("order") < app.customerNamed("秦记").num("order"))
    }

    @Test
    fun g16_customerStatistics() {
        val app = AppDriver()
        app.ownerOnCustomerTab("13600000016") { token ->
            app.seedCustomer(token, "冯记")
            app.seedCustomer(token, "何记", type = "PURCHASE")
        }
        app.click("客户统计")
        assertTrue(app.waitFor("净欠款"))
        // zipWithNext pairs each text with the one after it; each 客户数 label is followed by 1, one
        // delivery customer and one purchase customer.
        assertEquals(listOf("1", "1"), app.texts().zipWithNext().filter { it.first == "客户数" }.map { it.second })
        assertEquals(1, app.stub.table("customers").values.count { it["name"] == "冯记" && it["customerType"] == "DELIVERY" })
    }

    @Test
    fun g17_customerRiskWarning() {
        val app = AppDriver()
        app.ownerOnCustomerTab("13600000017") { token -> app.seedCustomer(token, "陈记") }
        app.click("智能预警")
        // follow yields the screen the tap started.
        assertTrue(app.follow() is com.zendalia.deviceinfo.CustomerRiskWarningActivity)
        // With no customer owing anything, there is too little data for a warning.
        assertTrue(app.waitFor("经营数据不足，暂不能生成智能预警（0 位客户共欠款 ¥0.00）", seconds = 6))
        assertEquals("0.00", app.customerNamed("陈记")["amountBalance"])
    }

    @Test
    fun g18_groups() {
        val app = AppDriver()
        app.ownerOnCustomerTab("13600000018")
        app.click("线路分组")
        // performClick runs the click directly, and settle then lets the editor open.
        app.views().filterIsInstance<android.widget.TextView>().first { it.text.toString() == "＋ 新建分组" }.performClick()
        app.settle { false }
        app.type("请输入分组名称", "北区")
        app.click("保存")
        assertTrue(app.waitFor("1 个分组"))
        assertTrue(app.shows("北区"))
        // group is the stored row, so the rename and the removal below show up in this same map.
        val group = app.stub.table("groups").values.single { it["name"] == "北区" }
        assertEquals("DELIVERY", group["customerType"])
        app.click("编辑")
        app.type("请输入分组名称", "北一区")
        app.click("保存")
        assertTrue(app.waitFor("北一区"))
        assertEquals("北一区", group["name"])
        app.click("删除")
        assertTrue(app.waitFor("确定删除分组“北一区”吗？"))
        app.click("确定")
        assertTrue(app.waitFor("0 个分组"))
        assertFalse(app.shows("北一区"))
        assertEquals("REMOVED", group["status"])
    }

    /** The route-group page counts the customers outside any group on the ungrouped card. */
    @Test
    fun g18_ungroupedCardCountsItsCustomers() {
        val app = AppDriver()
        app.ownerOnCustomerTab("13600000021") { token -> app.seedCustomer(token, "卫记") }
        app.click("线路分组")
        assertTrue(app.waitFor("0 个分组"))
        // The count is found by its tag, which names the customer type and the ungrouped card.
        val count = app.views().filterIsInstance<android.widget.TextView>().first { it.tag == "customer-routes-count-DELIVERY-ungrouped" }
        assertEquals("1 位", count.text.toString())
    }

    @Test
    fun g19_today() {
        val app = AppDriver()
        app.ownerOnCustomerTab("13600000019") { token ->
            app.seedCustomer(token, "褚记")
        }
        app.findCustomer("褚记")
        app.click("安排送货")
        // The second tap confirms the delivery; going back returns to the tab.
        app.click("安排送货")
        app.current.onBackPressed()
        app.click("今日送货客户")
        app.follow()
        // The one scheduled customer is pending today.
        assertTrue(app.waitFor("全部待送  1位客户"))
        // 设为加急 (set urgent) flips the button to 设为普通 and stores the priority URGENT.
        app.click("设为加急")
        assertTrue(app.waitFor("设为普通"))
        assertTrue(app.shows("加急"))
        assertEquals("URGENT", app.stub.table("deliveryTasks").values.single { it["customerId"] == app.customerNamed("褚记")["id"] }["priority"])
    }

    /** Mistakes the app checks itself, and a write the stand-in refuses, each show their message and store nothing. */
    @Test
    fun refusedCustomerAndGroupInputsShowTheirMessage() {
        val app = AppDriver()
        app.ownerOnCustomerTab("13600000020") { token -> app.seedCustomer(token, "王记粥铺") }
        app.click("添加客户")
        app.click("送货客户")
        app.click("添加客户")
        // Adding with an empty name shows the prompt for a name.
        assertTrue(app.waitFor("请输入客户名称"))
        app.type("输入客户名称搜索", "王记粥铺")
        app.click("添加客户")
        // A name already used in the store is refused, and no second row is stored.
        assertTrue(app.waitFor("客户名称已存在"))
        assertEquals(1, app.stub.table("customers").values.count { it["name"] == "王记粥铺" })
        app.click("关闭")
        app.click("线路分组")
        app.views().filterIsInstance<android.widget.TextView>().first { it.text.toString() == "＋ 新建分组" }.performClick()
        app.settle { false }
        // 未分组 is refused as an existing group name, even though no group has been made.
        app.type("请输入分组名称", "未分组")
        app.click("保存")
        assertTrue(app.waitFor("分组名称已存在"))
        // A single space counts as an empty name.
        app.type("请输入分组名称", " ")
        app.click("保存")
        assertTrue(app.waitFor("请填写分组名称"))
        // No group at all was stored for this store.
        assertTrue(app.stub.table("groups").values.none { it["storeId"] == app.customerNamed("王记粥铺")["storeId"] })
    }
}
