package com.zendalia.deviceinfo.jobs

import com.zendalia.deviceinfo.AppDriver
import com.zendalia.deviceinfo.stub.attendance
import com.zendalia.deviceinfo.stub.permissionsOf
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The employee self-service jobs (J1–J5): an employee logged in, on 管理. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SelfServiceJobsTest {
    companion object {
        @BeforeClass @JvmStatic
        fun up() = AppDriver.startStub()
    }

    private val http = OkHttpClient()

    private fun AppDriver.send(method: String, token: String, path: String, json: String): String =
        http.newCall(
            Request.Builder().url(stub.baseUrl + path).method(method, json.toRequestBody("application/json".toMediaType()))
                .header("Authorization", "Bearer $token").build(),
        ).execute().use { it.body!!.string() }

    /** A store whose owner added [phone] as an employee and allows off-duty login; the employee logs in and opens 管理. */
    private fun AppDriver.employeeOnAdmin(owner: String, phone: String, name: String = "小刘") {
        val token = registerOwner(owner)
        openStore(token, "一号蛋铺", owner)
        send("POST", token, "/api/v1/store/employees", """{"name":"$name","phone":"$phone"}""")
        val storeId = stub.table("stores").values.single { it["contactPhone"] == owner }["id"]
        send("PUT", token, "/api/v1/store/off-duty-login", """{"storeId":"$storeId","allowed":true}""")
        val employeeId = stub.table("employees").values.single { it["phone"] == phone }["id"]
        send("PUT", token, "/api/v1/store/employees/$employeeId/permissions", """{"expectedVersion":1,"field":"DELIVERY","enabled":true}""")
        registerOwner(phone)
        login(phone)
        click("管理")
    }

    private fun AppDriver.userId(phone: String) = stub.table("users").values.single { it["phone"] == phone }["id"]

    @Test
    fun j1_taskRecords() {
        val app = AppDriver()
        app.employeeOnAdmin("13700002001", "13700002101")
        app.click("任务记录")
        app.follow()
        assertTrue(app.waitFor("${app.stub.today()} · 本人任务 · 共0次"))
        assertTrue(app.shows("暂无任务"))
        assertTrue(app.stub.table("tasks").values.none { it["assignedUserId"] == app.userId("13700002101") })
    }

    @Test
    fun j2_monthlyStatistics() {
        val app = AppDriver()
        app.employeeOnAdmin("13700002002", "13700002102")
        app.click("数据统计")
        app.follow()
        assertTrue(app.waitFor("送货 · 本月汇总"))
        assertTrue(app.shows("${app.stub.today()}  ›"))
        assertEquals(true, app.stub.permissionsOf(app.stub.table("employees").values.single { it["phone"] == "13700002102" })["deliveryEnabled"])
    }

    @Test
    fun j3_workCalendar() {
        val app = AppDriver()
        app.employeeOnAdmin("13700002003", "13700002103")
        app.click("员工月度出勤")
        app.follow()
        val day = java.time.LocalDate.parse(app.stub.today()).dayOfMonth
        assertTrue(app.waitFor("截至 $day 日 · 小刘"))
        assertTrue(app.shows("工作 0 天   ·   休息 0 天   ·   未记录 $day 天"))
        assertTrue(app.stub.attendance(app.stub.table("employees").values.single { it["phone"] == "13700002103" }).isEmpty())
    }

    @Test
    fun j4_personalSettings() {
        val app = AppDriver()
        app.employeeOnAdmin("13700002004", "13700002104")
        app.click("个人常用设置")
        app.follow()
        assertTrue(app.waitFor("启用内置键盘"))
        app.views().single { it is android.widget.Switch && it.contentDescription == "启用内置键盘" }.performClick()
        assertTrue(app.waitFor("已自动保存"))
        val stored = app.stub.table("personalSettings").values.single()
        assertEquals(false, stored["useBuiltInKeyboard"])
        assertEquals(1L, stored["version"])
    }

    @Test
    fun j5_commonRemarks() {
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
}
