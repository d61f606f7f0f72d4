/*
 * Drives the staff-management screens through AppDriver under Robolectric: each test builds its
 * owner, store and employees directly through the stub's HTTP API, then clicks through the UI and
 * checks both the screen and the stub's tables. ownerOnStaffPage is the common entry point; it
 * registers the owner, opens a store, posts employees, runs an optional hook with the owner token,
 * then logs in and opens the staff page, and openDetail goes one page further. The stub is started
 * once for the whole class, so each test uses its own phone numbers and names, which keeps the
 * single-row lookups on the stub's tables unambiguous.
 */
package com.zendalia.deviceinfo.jobs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import org.robolectric.Robolectric
import android.widget.EditText
import com.zendalia.deviceinfo.AppDriver
import com.zendalia.deviceinfo.EmployeeAccessActivity
import com.zendalia.deviceinfo.stub.attendance
import com.zendalia.deviceinfo.stub.hash
import com.zendalia.deviceinfo.stub.permissionsOf
import com.zendalia.deviceinfo.stub.revokeSessions
import com.zendalia.deviceinfo.stub.userByPhone
import com.zendalia.deviceinfo.stub.verificationCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The staff jobs (I1–I11), reached from 管理 → 员工设置, each run from the start against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StaffJobsTest {
    companion object {
        /**
         * Runs once before any test in the class, so every test shares the same stub and its
         * storage setting.
         */
        @BeforeClass @JvmStatic
        fun up() {
            AppDriver.startStub()
            AppDriver.stub.storage.trustByDefault()
        }
    }

    /**
     * Argument order differs from api: the token comes last there, after method, path and JSON
     * body, and the result of api is returned unchanged.
     */
    private fun AppDriver.post(token: String, path: String, json: String) = api("POST", path, json, token)

    /** An owner with a ready store and the given employees (name to phone) added at the stand-in, on 管理 → 员工设置. */
    private fun AppDriver.ownerOnStaffPage(phone: String, vararg employees: Pair<String, String>, prepare: (String) -> Unit = {}) {
        // The token from registration authorises the store and employee calls made before any UI
        // login.
        val token = registerOwner(phone)
        openStore(token, "一号蛋铺", phone)
        employees.forEach { (name, employeePhone) -> post(token, "/api/v1/store/employees", """{"name":"$name","phone":"$employeePhone"}""") }
        // The hook runs after employees exist but before login, so server-side changes it makes
        // (the archive in the removal test) are already present when the staff page first loads.
        prepare(token)
        login(phone)
        click("管理")
        click("员工设置")
        // The off-duty login switch's label is used as the sign that the staff page has loaded.
        settle { shows("允许员工非工作时间登录") }
    }

    /**
     * Throws if no employee or more than one has this name; after a rename, lookups must use the
     * new name.
     */
    private fun AppDriver.employeeNamed(name: String) = stub.table("employees").values.single { it["name"] == name }

    /** The [owner]'s sessions end at the stand-in, as a sign-out would; then [employee] signs in on the app with [password]. */
    private fun AppDriver.employeeSignsIn(owner: String, employee: String, password: String): Activity {
        // Throws if the owner's phone has no user row; ending the owner's sessions lets the next
        // login run as the employee.
        stub.revokeSessions(stub.userByPhone(owner)!!["id"] as String)
        // Drops intents already recorded as started, so that only what the employee's login starts
        // remains queued.
        shadowOf(current.application).clearNextStartedActivities()
        return login(employee, password)
    }

    @Test
    fun i1_employeeList() {
        val app = AppDriver()
        app.ownerOnStaffPage("13700000001", "王小明" to "13700000101", "李小红" to "13700000102")
        assertTrue(app.waitFor("王小明"))
        assertTrue(app.shows("李小红"))
        // The query matches only the second phone's tail: 13700000102 contains 0102 but
        // 13700000101 does not, so one row should remain.
        app.type("搜索姓名或手机号", "0102")
        // The condition is never met, so settle cannot return early and the filter has time to
        // apply.
        app.settle { false }
        assertFalse(app.shows("王小明"))
        assertTrue(app.shows("李小红"))
    }

    @Test
    fun i2_allowOffDutyLogin() {
        val app = AppDriver()
        app.ownerOnStaffPage("13700000002")
        app.click("允许员工非工作时间登录")
        // Waits until the store whose contact phone is the owner's reports the flag as true; the
        // assertion then requires exactly one such store.
        app.settle { app.stub.table("stores").values.any { it["contactPhone"] == "13700000002" && it["allowOffDutyLogin"] == true } }
        assertEquals(true, app.stub.table("stores").values.single { it["contactPhone"] == "13700000002" }["allowOffDutyLogin"])
    }

    @Test
    fun i3_addEmployeeWithIdPhotos() {
        val app = AppDriver()
        app.ownerOnStaffPage("13700000003")
        app.click("添加员工")
        app.type("请输入员工姓名", "赵六")
        app.type("请输入新手机号", "13700000301")
        app.click("获取验证码")
        app.type("请输入验证码", app.stub.verificationCode("13700000301")!!)
        app.click("上传")
        app.pickImage("front")
        app.click("上传")
        app.pickImage("back")
        app.click("保存")
        assertTrue(app.waitFor("员工已添加", 15))
        // The confirmation shows the initial password that the employee later uses to sign in.
        assertTrue(app.shows("66668888"))
        val stored = app.employeeNamed("赵六")
        assertEquals("13700000301", stored["phone"])
        // Each side of the identity map holds the upload's MIME type and the object key under
        // which storage keeps its bytes.
        val identity = stored["identity"] as Map<*, *>
        listOf("front", "back").forEach { side ->
            assertEquals("image/png", (identity[side] as Map<*, *>)["mimeType"])
            // The pair's first element holds the stored bytes, which must not be empty; a missing
            // object makes the !! throw.
            assertTrue(app.stub.storage.bytes((identity[side] as Map<*, *>)["objectKey"] as String)!!.first.isNotEmpty())
        }
        app.click("确定")
        // The employee signs in with the initial password the owner was shown; the account is made then.
        assertTrue(app.employeeSignsIn("13700000003", "13700000301", "66668888") is EmployeeAccessActivity)
        assertTrue(app.waitFor("一号蛋铺 · 赵六"))
        // Signing in links the employee row to the newly made user account through accountUserId.
        assertEquals(app.stub.userByPhone("13700000301")!!["id"], app.employeeNamed("赵六")["accountUserId"])
    }

    @Test
    fun i4_markArrivedThenOnLeave() {
        val app = AppDriver()
        app.ownerOnStaffPage("13700000004", "孙七" to "13700000401")
        app.click("设为到岗")
        app.click("确定")
        app.settle { false }
        assertTrue(app.waitFor("工作中"))
        // Attendance is keyed by the stub's idea of today, the same key the UI's day label uses.
        assertEquals(true, app.stub.attendance(app.employeeNamed("孙七"))[app.stub.today()]?.get("worked"))
        app.click("设为休假")
        app.click("确定")
        assertTrue(app.waitFor("休假中"))
        assertEquals("ACTIVE", app.employeeNamed("孙七")["leaveStatus"])
    }

    @Test
    fun i4_removeDepartedEmployeeFromList() {
        val app = AppDriver()
        app.ownerOnStaffPage("13790000004", "何小六" to "13790000401") { token ->
            app.post(token, "/api/v1/store/employees/${app.employeeNamed("何小六")["id"]}/archive", "{}")
        }
        app.click("移出列表")
        assertTrue(app.shows("确定将 何小六 移出员工列表？移出后不再显示该员工。"))
        app.click("确定")
        app.settle { !app.shows("何小六") }
        assertFalse(app.shows("何小六"))
        // Removal sets a flag on the row instead of deleting it, since employeeNamed still finds
        // it.
        assertEquals(true, app.employeeNamed("何小六")["removed"])
    }

    /** Clicks the [index]th shown view with [text] (the detail page has one 修改 a field). */
    private fun AppDriver.clickNth(text: String, index: Int) {
        // Edit fields are skipped so that only labels count; an index past the matches throws.
        var view: android.view.View? = views().filterIsInstance<android.widget.TextView>().filter { it.text.toString() == text && it !is EditText }[index]
        // Climbs to the nearest clickable ancestor, because the label itself may not take clicks.
        while (view != null && !view.isClickable) view = view.parent as? android.view.View
        view!!.performClick()
        settle { false }
    }

    private fun AppDriver.openDetail(owner: String, vararg employees: Pair<String, String>) {
        ownerOnStaffPage(owner, *employees)
        click("查看详情")
        settle { shows("资料") }
    }

    @Test
    fun i5_monthlyAttendance() {
        val app = AppDriver()
        app.openDetail("13700000005", "周八" to "13700000501")
        app.click("考勤")
        // The day cell is found by its text, built from today's date plus the not-yet-arrived
        // label.
        app.click("${app.stub.today()}，未到岗")
        app.click("已到岗")
        app.settle { app.stub.attendance(app.employeeNamed("周八"))[app.stub.today()]?.get("worked") == true }
        assertEquals(true, app.stub.attendance(app.employeeNamed("周八"))[app.stub.today()]?.get("worked"))
        app.click("编辑备注")
        // The remark field is found by the hint of the first edit field on screen, whatever that
        // hint is.
        app.type(app.views().filterIsInstance<EditText>().first().hint.toString(), "上午请假两小时")
        app.click("保存")
        assertTrue(app.waitFor("上午请假两小时"))
        assertEquals("上午请假两小时", app.stub.attendance(app.employeeNamed("周八"))[app.stub.today()]?.get("remark"))
    }

    /** Marking a day of the current month keeps the list's off-duty login switch usable. */
    @Test
    fun i5_attendanceKeepsOffDutyLoginSwitch() {
        val app = AppDriver()
        app.openDetail("13790000005", "林八" to "13790000501")
        app.click("考勤")
        app.click("${app.stub.today()}，未到岗")
        app.click("已到岗")
        app.settle { app.stub.attendance(app.employeeNamed("林八"))[app.stub.today()]?.get("worked") == true }
        app.settle { false }
        app.click("返回")
        assertTrue(app.waitFor("允许员工非工作时间登录"))
        assertTrue(app.views().filterIsInstance<android.widget.Switch>().single { it.text == "允许员工非工作时间登录" }.isEnabled)
    }

    @Test
    fun i6_editProfile() {
        val app = AppDriver()
        app.openDetail("13700000006", "吴九" to "13700000601")
        // On the detail page the edit links appear in order: index 0 edits the name, 1 the phone
        // and 2 the remark, as the later steps show.
        app.clickNth("修改", 0)
        app.type("姓名", "吴九九")
        app.click("保存")
        app.settle { false }
        assertTrue(app.waitFor("员工详情 · 吴九九"))
        assertEquals("吴九九", app.stub.table("employees").values.single { it["phone"] == "13700000601" }["name"])
        app.clickNth("修改", 2)
        app.type("备注", "早班")
        app.click("保存")
        assertTrue(app.waitFor("早班"))
        assertEquals("早班", app.employeeNamed("吴九九")["remark"])
    }

    @Test
    fun i6_changePhone() {
        val app = AppDriver()
        app.openDetail("13790000006", "杨小九" to "13790000601")
        app.clickNth("修改", 1)
        app.type("请输入新手机号", "13790000602")
        app.click("获取验证码")
        app.type("请输入验证码", app.stub.verificationCode("13790000602")!!)
        app.click("保存")
        assertTrue(app.waitFor("13790000602"))
        assertEquals("13790000602", app.employeeNamed("杨小九")["phone"])
    }

    @Test
    fun i7_replaceAndViewIdPhoto() {
        val app = AppDriver()
        app.openDetail("13700000007", "郑十" to "13700000701")
        app.clickNth("上传", 0)
        app.pickImage("i7front")
        app.click("确定")
        // The photo upload may take longer, so settle gets a larger limit than the calls without
        // one.
        app.settle(10) { false }
        assertTrue(app.waitFor("更换"))
        val front = (app.employeeNamed("郑十")["identity"] as Map<*, *>)["front"] as Map<*, *>
        assertEquals("image/png", front["mimeType"])
        assertTrue(app.stub.storage.bytes(front["objectKey"] as String)!!.first.isNotEmpty())
        app.press(app.views().single { it.contentDescription == "身份证正面" })
        app.settle { app.views().filterIsInstance<android.widget.ImageView>().any { it.drawable != null } }
        assertTrue(app.shows("关闭"))
        assertTrue(app.views().filterIsInstance<android.widget.ImageView>().any { it.drawable != null })
        assertFalse(app.shows("图片加载失败"))
    }

    @Test
    fun i8_permissions() {
        val app = AppDriver()
        app.openDetail("13700000008", "钱一" to "13700000801")
        app.click("权限")
        app.settle { app.shows("转移权限") }
        app.click("送货")
        assertTrue(app.waitFor("0 个分组"))
        assertEquals(true, app.stub.permissionsOf(app.employeeNamed("钱一"))["deliveryEnabled"])
    }

    @Test
    fun i9_transferPermissions() {
        val app = AppDriver()
        app.openDetail("13700000009", "冯二" to "13700000901", "陈三" to "13700000902")
        app.click("权限")
        app.settle { app.shows("转移权限") }
        // The condition names the second employee, showing that the detail page opened by
        // openDetail belongs to the second employee.
        app.click("送货")
        app.settle { app.stub.permissionsOf(app.employeeNamed("陈三"))["deliveryEnabled"] == true }
        app.click("转移权限")
        app.click("冯二")
        // The confirmation names the source employee first and the target second.
        assertTrue(app.shows("确定将 陈三 的权限转给 冯二？"))
        app.click("确定")
        app.settle { app.stub.permissionsOf(app.employeeNamed("冯二"))["deliveryEnabled"] == true }
        assertEquals(true, app.stub.permissionsOf(app.employeeNamed("冯二"))["deliveryEnabled"])
        assertEquals(false, app.stub.permissionsOf(app.employeeNamed("陈三"))["deliveryEnabled"])
    }

    @Test
    fun i10_archiveAndReinstate() {
        val app = AppDriver()
        app.openDetail("13700000010", "褚四" to "13700001001")
        app.click("权限")
        app.settle { app.shows("员工离职") }
        app.click("员工离职")
        app.click("确定")
        app.settle { false }
        assertTrue(app.waitFor("该员工已离职，权限不可修改"))
        assertTrue(app.shows("已离职"))
        assertTrue(app.employeeNamed("褚四")["departedAt"] != null)
        app.click("恢复在职")
        // The same label is clicked twice, the second time on the confirmation step.
        app.click("恢复在职")
        assertTrue(app.waitFor("员工离职"))
        assertEquals(null, app.employeeNamed("褚四")["departedAt"])
    }

    @Test
    fun i11_resetPassword() {
        val app = AppDriver()
        // Registering the employee's phone first gives it a user account, so the reset has a
        // stored password to overwrite, checked against hash of the shown password.
        app.registerOwner("13700001101")
        app.openDetail("13700000011", "卫五" to "13700001101")
        app.click("重置密码")
        app.click("重置")
        assertTrue(app.waitFor("密码已重置"))
        assertTrue(app.shows("卫五 的登录密码已重置为 66668888"))
        assertEquals(hash("66668888"), app.stub.table("users").values.single { it["phone"] == "13700001101" }["password"])
        app.click("完成")
        // The employee signs in with the password the owner was told.
        assertTrue(app.employeeSignsIn("13700000011", "13700001101", "66668888") is EmployeeAccessActivity)
        assertTrue(app.waitFor("一号蛋铺 · 卫五"))
    }

    @Test
    fun i3_addEmployeeRefusesAnInvalidPhone() {
        val app = AppDriver()
        app.ownerOnStaffPage("13700000012")
        app.click("添加员工")
        app.type("请输入员工姓名", "蒋六")
        // A 7-digit number is refused before any code is requested, so no employee row appears.
        app.type("请输入新手机号", "1370000")
        app.type("请输入验证码", "123456")
        app.click("保存")
        assertTrue(app.waitFor("请输入正确的11位手机号"))
        assertTrue(app.stub.table("employees").values.none { it["name"] == "蒋六" })
    }
}
