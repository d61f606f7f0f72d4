package com.zendalia.deviceinfo.jobs

import android.widget.EditText
import com.zendalia.deviceinfo.AppDriver
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The Customer tab's jobs (G1–G19), each run from the start against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CustomerJobsTest {
    companion object {
        @BeforeClass @JvmStatic
        fun up() = AppDriver.startStub()
    }

    private val http = OkHttpClient()

    /** An owner with a ready store (customers and groups made at the stand-in first), logged in: the Customer tab. */
    private fun AppDriver.ownerOnCustomerTab(phone: String, seed: (String) -> Unit = {}) {
        val token = registerOwner(phone)
        openStore(token, "一号蛋铺", phone)
        seed(token)
        login(phone)
        click("客户")
    }

    private fun AppDriver.post(token: String, path: String, json: String): String =
        http.newCall(
            Request.Builder().url(stub.baseUrl + path).post(json.toRequestBody("application/json".toMediaType()))
                .header("Authorization", "Bearer $token").build(),
        ).execute().use { it.body!!.string() }

    private fun AppDriver.seedGroup(token: String, name: String, type: String = "DELIVERY"): String =
        Regex("\"id\":\"([^\"]+)\"").find(post(token, "/api/v1/store/customer-groups", """{"name":"$name","customerType":"$type"}"""))!!
            .groupValues[1]

    private fun AppDriver.seedCustomer(
        token: String, name: String, type: String = "DELIVERY", groupId: String? = null, contact: String = "",
    ): String =
        Regex("\"id\":\"?([0-9]+)").find(
            post(token, "/api/v1/store/customers",
                """{"customerType":"$type","name":"$name","contactName":"$contact"${groupId?.let { ",\"groupId\":\"$it\"" } ?: ""}}"""),
        )!!.groupValues[1]

    private fun AppDriver.customerNamed(name: String) = stub.table("customers").values.single { it["name"] == name }

    /** Clicks the first shown text that starts with [prefix] (a row whose label carries a count or a state). */
    private fun AppDriver.clickStarting(prefix: String) = click(texts().first { it.startsWith(prefix) })

    /** Types into the [index]th field on screen (editors whose fields carry no hint). */
    private fun AppDriver.typeField(index: Int, value: String) {
        views().filterIsInstance<EditText>()[index].setText(value)
    }

    private fun AppDriver.dump(step: String) {
        println("STEP $step: ${current.javaClass.simpleName} ${texts()} hints=${views().filterIsInstance<EditText>().map { it.hint }}")
    }

    @Test
    fun g1_browseAndSearchCustomersByGroup() {
        val app = AppDriver()
        app.ownerOnCustomerTab("13600000001") { token ->
            val east = app.seedGroup(token, "东区")
            app.seedCustomer(token, "李记面馆", groupId = east)
            app.seedCustomer(token, "张家饭店")
        }
        assertTrue(app.waitFor("全部送货客户  2位"))
        app.clickStarting("东区")
        assertTrue(app.waitFor("李记面馆"))
        assertFalse(app.shows("张家饭店"))
        app.current.onBackPressed()
        app.type("搜索客户名称或电话", "张家")
        assertTrue(app.waitFor("1 位客户"))
        assertTrue(app.shows("张家饭店"))
        assertFalse(app.shows("李记面馆"))
        assertEquals(app.stub.table("groups").values.single { it["name"] == "东区" }["id"], app.customerNamed("李记面馆")["groupId"])
    }

    @Test
    fun g3_quickAddTodaysTask() {
        val app = AppDriver()
        app.ownerOnCustomerTab("13600000003") { token -> app.seedCustomer(token, "赵氏超市", groupId = app.seedGroup(token, "南区")) }
        app.click("送货")
        app.click("添加客户")
        app.type("输入客户名称搜索", "赵氏")
        assertTrue(app.waitFor("南区 · 尚未发起"))
        app.click("发起任务")
        assertTrue(app.waitFor("发起送货任务？"))
        app.click("发起任务")
        assertTrue(app.waitFor("取消送货"))
        assertTrue(app.shows("赵氏超市"))
        val task = app.stub.table("deliveryTasks").values.single { it["customerId"] == app.customerNamed("赵氏超市")["id"] }
        assertEquals("PENDING", task["status"])
        assertEquals(app.stub.today(), task["scheduledDate"])
    }

    /** Finds [name] by the Customer tab's search box, which shows its card. */
    private fun AppDriver.findCustomer(name: String) {
        type("搜索客户名称或电话", name)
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
        app.typeField(0, "周老板")
        app.click("保存")
        assertTrue(app.waitFor("周老板"))
        assertEquals("周老板", app.customerNamed("周记水果")["contactName"])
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
        assertEquals("ACTIVE", stored["status"])
    }
}
