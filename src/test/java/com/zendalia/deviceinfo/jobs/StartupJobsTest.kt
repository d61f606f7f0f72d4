/*
 * Drives start-up, sign-in, registration, store application and account flows, mostly from a fresh
 * launch through AppDriver, and checks the screens against the stub's users, stores, sessions and
 * help-request tables. The user and sessions helpers read the stub directly; sessions counts the
 * open sessions of a phone's user, so tests can show that a login adds one, a logout removes one
 * and a restored launch adds none. next waits until the current activity has started another and
 * then follows it, which is how most steps move between screens. Tests that set
 * holdStoreApplications on the shared stub clear it again in a finally block, so later tests are
 * not held.
 */
package com.zendalia.deviceinfo.jobs

import android.Manifest
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView
import com.zendalia.deviceinfo.AccountCancellationActivity
import com.zendalia.deviceinfo.AppDriver
import com.zendalia.deviceinfo.AuthActivity
import com.zendalia.deviceinfo.AuthSupportActivity
import com.zendalia.deviceinfo.ChangePasswordActivity
import com.zendalia.deviceinfo.EmployeeAccessActivity
import com.zendalia.deviceinfo.MainActivity
import com.zendalia.deviceinfo.OwnerAccountEditActivity
import com.zendalia.deviceinfo.SplashActivity
import com.zendalia.deviceinfo.StoreApplicationReviewActivity
import com.zendalia.deviceinfo.stub.reviewStore
import com.zendalia.deviceinfo.stub.verificationCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Area A: start-up, sign-in and account, each job run from SplashActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class StartupJobsTest {
    companion object {
        /**
         * Starts the stub once for the class; all tests share its tables.
         */
        @BeforeClass @JvmStatic fun up() = AppDriver.startStub()
    }

    /**
     * Throws unless exactly one user row has this phone.
     */
    private fun AppDriver.user(phone: String) = stub.table("users").values.single { it["phone"] == phone }

    /**
     * Looks the user up again on each call, so after a phone change the old phone no longer
     * resolves.
     */
    private fun AppDriver.sessions(phone: String) = stub.sessions.values.count { it.userId == user(phone)["id"] }

    /** Clicks the link span [text] inside a text view (the agreement links). */
    private fun AppDriver.clickSpan(text: String) {
        // Takes the first text view whose text contains the link text, then finds the clickable
        // span that covers that exact range.
        val view = views().filterIsInstance<TextView>().first { it.text.contains(text) }
        val spanned = view.text as Spanned
        val start = spanned.indexOf(text)
        // The span's onClick is called directly with its view, as a tap on the link would, and
        // first() throws if no clickable span covers the text.
        spanned.getSpans(start, start + text.length, ClickableSpan::class.java).first().onClick(view)
        settle { false }
    }

    /** Follows the activity the current one started, once it has started one. */
    private fun AppDriver.next() = apply { settle { shadowOf(current).peekNextStartedActivity() != null } }.follow()

    /** Opens the account page of the shell's management tab (管理 → 店铺资料). */
    private fun AppDriver.accountPage() {
        click("管理")
        click("店铺资料")
        assertTrue(waitFor("退出登录"))
    }

    @Test fun a1_restoreSessionAtLaunch() {
        val app = AppDriver()
        app.ownerInMainShell("13100000001")
        // Counted before the relaunch so the test can show that restoring a stored session opens
        // no new one.
        val before = app.sessions("13100000001")
        // A second launch finds the stored session, checks it with the stand-in and goes straight to the shell.
        val again = AppDriver()
        // A new driver starts from launch with only the stored session, so reaching MainActivity
        // proves the session was restored.
        assertTrue(again.start() is MainActivity)
        assertTrue(again.waitFor("店铺中心"))
        assertEquals(before, app.sessions("13100000001"))
    }

    @Test fun a2_firstLaunchAsksForPermissions() {
        val app = AppDriver()
        // Denying location and notifications forces the splash screen to ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
        )
        // The splash is built by hand instead of through start, so its permission requests can be
        // read from its shadow.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        app.current = splash
        app.settle(2) { false }
        val asked = shadowOf(splash).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.requestedPermissions)
        // Nothing but the question is opened while it is up; the answer lets the start go on.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(splash).nextStartedActivity.action)
        assertNull(shadowOf(splash).peekNextStartedActivity())
        var answered = asked
        // Up to three rounds: each grants what was asked and replies with an all-zero result
        // array, zero being PackageManager.PERMISSION_GRANTED; if the splash then asks again, that
        // request is consumed and answered in the next round.
        repeat(3) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*answered.requestedPermissions)
            splash.onRequestPermissionsResult(answered.requestCode, answered.requestedPermissions, IntArray(answered.requestedPermissions.size))
            app.settle { shadowOf(splash).peekNextStartedActivity() != null }
            val next = shadowOf(splash).peekNextStartedActivity()
            if (next?.action == "android.content.pm.action.REQUEST_PERMISSIONS") {
                shadowOf(splash).nextStartedActivity
                answered = shadowOf(splash).lastRequestedPermission
            }
        }
        assertTrue(app.next() is AuthActivity)
    }

    @Test fun a3_loginWithPassword_andItsErrors() {
        val app = AppDriver()
        app.openStore(app.registerOwner("13100000003"), "三号蛋铺", "13100000003")
        app.start()
        app.click("登录")
        // Tapping login with an empty phone field shows the phone-format error before any server
        // call.
        assertTrue(app.waitFor("请输入正确的手机号"))
        app.type("请输入11位手机号", "13100000003")
        app.type("请输入登录密码", "wrongpass1")
        app.click("登录")
        assertTrue(app.waitFor("手机号或密码错误"))
        // A wrong password keeps the user on the sign-in screen.
        assertTrue(app.current is AuthActivity)
        app.type("请输入登录密码", "goodpass1")
        val before = app.sessions("13100000003")
        app.click("登录")
        assertTrue(app.next() is MainActivity)
        assertTrue(app.waitFor("店铺中心"))
        // A successful password login adds exactly one session: before is N, after is N + 1.
        assertEquals(before + 1, app.sessions("13100000003"))
    }

    @Test fun a4_loginWithSmsCode() {
        val app = AppDriver()
        app.openStore(app.registerOwner("13100000004"), "四号蛋铺", "13100000004")
        app.start()
        app.click("验证码登录")
        app.type("请输入11位手机号", "13100000004")
        app.click("获取验证码")
        app.settle { app.stub.verificationCode("13100000004", "LOGIN") != null }
        app.type("请输入验证码", app.stub.verificationCode("13100000004", "LOGIN")!!)
        app.click("登录")
        assertTrue(app.next() is MainActivity)
        assertTrue(app.waitFor("店铺中心"))
        // The code was spent.
        assertNull(app.stub.verificationCode("13100000004", "LOGIN"))
    }

    @Test fun a5_registerWithConsent_readingTheAgreements() {
        val app = AppDriver()
        app.start()
        app.click("立即注册")
        assertTrue(app.waitFor("注册账号"))
        app.type("请输入11位手机号", "13100000005")
        app.click("获取验证码")
        assertTrue(app.waitFor("请先阅读并同意服务协议和隐私政策"))
        // Without consent no code is issued at all.
        assertNull(app.stub.verificationCode("13100000005"))
        // A7: the service agreement opens in the reader and closes back to the form.
        app.clickSpan("《服务协议》")
        assertTrue(app.waitFor("服务协议"))
        app.click("返回")
        assertTrue(app.waitFor("注册账号"))
        // The first checkbox on the form is the consent box.
        app.views().filterIsInstance<CheckBox>().first().performClick()
        app.click("获取验证码")
        app.settle { app.stub.verificationCode("13100000005", "REGISTER") != null }
        app.type("请输入验证码", app.stub.verificationCode("13100000005", "REGISTER")!!)
        app.type("请设置8到128位密码", "goodpass1")
        app.type("请再次输入密码", "goodpass1")
        app.click("注册")
        assertTrue(app.waitFor("店铺名称"))
        assertTrue(app.stub.table("users").values.any { it["phone"] == "13100000005" && it["password"] != null })
    }

    @Test fun a6_createFirstStoreWithReferralCode() {
        val app = AppDriver()
        val inviter = app.registerOwner("13100000060")
        app.openStore(inviter, "推荐蛋铺", "13100000060")
        // Pulls the code out of the response body: a field such as "code":"v42" yields v42.
        val code = Regex("\"code\":\"(v\\d+)\"").find(app.api("POST", "/api/v1/referrals/code", "{}", inviter))!!.groupValues[1]
        app.registerOwner("13100000006")
        app.login("13100000006")
        assertTrue(app.waitFor("店铺名称"))
        // The code is typed in upper case, e.g. V42, yet the store keeps it exactly as issued, so
        // the form accepts either case.
        app.type("选填，如v123", code.uppercase())
        app.type("请输入店铺名称", "六号蛋铺")
        app.type("请输入联系人姓名", "王六")
        app.type("请输入联系人手机号", "13100000006")
        app.click("提交审核")
        assertTrue(app.next() is MainActivity)
        val store = app.stub.table("stores").values.single { it["name"] == "六号蛋铺" }
        assertEquals("王六", store["contactName"])
        assertEquals(code, store["referralCode"])
        // The referrals table is keyed by the new store's id.
        assertEquals(code, app.stub.table("referrals").getValue(store["id"] as String)["code"])
    }

    @Test fun a6_storeFormRefusesABadReferralCode() {
        val app = AppDriver()
        app.registerOwner("13100000061")
        app.login("13100000061")
        // A code the form rejects keeps the user on AuthActivity and creates no store.
        app.type("选填，如v123", "v12")
        app.type("请输入店铺名称", "坏码蛋铺")
        app.type("请输入联系人姓名", "王六")
        app.type("请输入联系人手机号", "13100000061")
        app.click("提交审核")
        assertTrue(app.current is AuthActivity)
        assertTrue(app.stub.table("stores").values.none { it["name"] == "坏码蛋铺" })
    }

    @Test fun a8_contactSupportBeforeLogin() {
        val app = AppDriver()
        app.start()
        app.type("请输入11位手机号", "13100000008")
        app.click("联系客服")
        assertTrue(app.next() is AuthSupportActivity)
        app.click("获取验证码")
        app.settle { app.stub.verificationCode("13100000008", "SUPPORT") != null }
        app.type("请输入验证码", app.stub.verificationCode("13100000008", "SUPPORT")!!)
        app.click("验证并继续")
        assertTrue(app.waitFor("暂无咨询记录"))
        app.click("新建咨询")
        app.type("请输入标题", "忘了店铺的手机号")
        app.type("请详细描述遇到的问题或建议", "想找回原来登录用的号码")
        app.click("发送")
        assertTrue(app.waitFor("想找回原来登录用的号码"))
        val help = app.stub.table("helpRequests").values.single { it["title"] == "忘了店铺的手机号" }
        assertEquals("13100000008", help["userPhone"])
        assertEquals("OPEN", help["status"])
    }

    @Test fun a9_resetForgottenPasswordBySms() {
        val app = AppDriver()
        app.openStore(app.registerOwner("13100000009"), "九号蛋铺", "13100000009")
        app.start()
        app.type("请输入11位手机号", "13100000009")
        app.click("联系客服")
        // The support screen is followed only to reach the password-recovery entry.
        app.next()
        app.click("找回密码")
        assertTrue(app.next() is AuthSupportActivity)
        app.click("获取验证码")
        app.settle { app.stub.verificationCode("13100000009", "PASSWORD_RESET") != null }
        app.type("请输入验证码", app.stub.verificationCode("13100000009", "PASSWORD_RESET")!!)
        // Both new-password fields share one hint, so both are filled directly.
        app.views().filterIsInstance<android.widget.EditText>().filter { it.hint?.toString() == "请输入8～128个字符" }
            .forEach { it.setText("newpass99") }
        app.click("重置密码")
        assertTrue(app.waitFor("密码重置成功"))
        assertNotEquals(null, app.user("13100000009")["password"])
        assertTrue(app.login("13100000009", "newpass99") is MainActivity)
    }

    @Test fun a10_reviewStatus_refreshAndReapply() {
        val app = AppDriver()
        app.registerOwner("13100000010")
        // Keeps store applications pending until reviewStore decides them, so the review screen
        // can be shown; the finally block clears the flag even if an assertion fails.
        app.stub.holdStoreApplications = true
        try {
            app.login("13100000010")
            app.type("请输入店铺名称", "十号蛋铺")
            app.type("请输入联系人姓名", "赵十")
            app.type("请输入联系人手机号", "13100000010")
            app.click("提交审核")
            assertTrue(app.next() is StoreApplicationReviewActivity)
            assertTrue(app.waitFor("等待审核"))
            val storeId = app.stub.table("stores").values.single { it["name"] == "十号蛋铺" }["id"] as String
            app.stub.reviewStore(storeId, approved = false, note = "门头照片不清楚")
            app.click("刷新状态")
            assertTrue(app.waitFor("门头照片不清楚"))
            app.click("修改资料并重新提交")
            assertTrue(app.next() is AuthActivity)
            app.type("请输入店铺名称", "十号蛋铺新店")
            app.click("提交审核")
            assertTrue(app.next() is StoreApplicationReviewActivity)
            val store = app.stub.table("stores").getValue(storeId)
            assertEquals("十号蛋铺新店", store["name"])
            // A resubmission updates the same store row and sets it back to pending.
            assertEquals("PENDING", store["applicationStatus"])
            app.stub.reviewStore(storeId, approved = true)
            app.click("刷新状态")
            assertTrue(app.next() is MainActivity)
        } finally {
            app.stub.holdStoreApplications = false
        }
    }

    @Test fun a10_reviewLogout() {
        val app = AppDriver()
        app.registerOwner("13100000011")
        app.stub.holdStoreApplications = true
        try {
            app.login("13100000011")
            app.type("请输入店铺名称", "十一号蛋铺")
            app.type("请输入联系人姓名", "赵十一")
            app.type("请输入联系人手机号", "13100000011")
            app.click("提交审核")
            assertTrue(app.next() is StoreApplicationReviewActivity)
            val before = app.sessions("13100000011")
            app.click("返回登录")
            assertTrue(app.next() is AuthActivity)
            // Returning to login ends the current session, so the count drops by one.
            assertEquals(before - 1, app.sessions("13100000011"))
        } finally {
            app.stub.holdStoreApplications = false
        }
    }

    /** Adds [phone] as an enabled employee of the owner's store, on duty today, with [permissions]. */
    private fun AppDriver.addEmployee(ownerToken: String, phone: String, name: String, vararg permissions: String) {
        // The calls' results are ignored, so a failed setup call shows only in later assertions.
        api("POST", "/api/v1/store/employees", """{"name":"$name","phone":"$phone","enabled":true}""", ownerToken)
        val id = stub.table("employees").values.single { it["phone"] == phone }["id"]
        permissions.forEachIndexed { i, field ->
            api("PUT", "/api/v1/store/employees/$id/permissions", """{"field":"$field","enabled":true,"expectedVersion":${i + 1}}""", ownerToken)
        }
        // The work-status update carries version 1 regardless of how many permissions were set.
        api("PUT", "/api/v1/store/employees/$id/work-status", """{"status":"WORK","expectedVersion":1}""", ownerToken)
    }

    @Test fun a11_employeeSetsPasswordAtTheGate() {
        val app = AppDriver()
        val owner = app.registerOwner("13100000110")
        app.openStore(owner, "员工蛋铺", "13100000110")
        app.addEmployee(owner, "13100000111", "小李", "DELIVERY")
        app.start()
        app.click("验证码登录")
        app.type("请输入11位手机号", "13100000111")
        app.click("获取验证码")
        app.settle { app.stub.verificationCode("13100000111", "LOGIN") != null }
        app.type("请输入验证码", app.stub.verificationCode("13100000111", "LOGIN")!!)
        app.click("登录")
        assertTrue(app.next() is EmployeeAccessActivity)
        assertTrue(app.waitFor("设置密码"))
        app.type("请输入至少8位密码", "staffpass1")
        app.type("请再次输入密码", "staffpass2")
        app.click("保存并继续")
        // Two different passwords are refused with one message covering both length and match.
        assertTrue(app.waitFor("密码至少8位，且两次输入一致"))
        app.type("请再次输入密码", "staffpass1")
        app.click("保存并继续")
        assertTrue(app.next() is MainActivity)
        assertTrue(app.user("13100000111")["password"] != null)
    }

    @Test fun a11_employeeSkipsThePassword() {
        val app = AppDriver()
        val owner = app.registerOwner("13100000112")
        app.openStore(owner, "跳过蛋铺", "13100000112")
        app.addEmployee(owner, "13100000113", "小王", "DELIVERY")
        app.start()
        app.click("验证码登录")
        app.type("请输入11位手机号", "13100000113")
        app.click("获取验证码")
        app.settle { app.stub.verificationCode("13100000113", "LOGIN") != null }
        app.type("请输入验证码", app.stub.verificationCode("13100000113", "LOGIN")!!)
        app.click("登录")
        assertTrue(app.next() is EmployeeAccessActivity)
        app.click("暂不设置")
        assertTrue(app.next() is MainActivity)
        // Skipping records a flag on the user and leaves the password unset.
        assertEquals(true, app.user("13100000113")["passwordSkipped"])
        assertNull(app.user("13100000113")["password"])
    }

    @Test fun a12_accountPage() {
        val app = AppDriver()
        app.ownerInMainShell("13100000120", "十二号蛋铺")
        app.accountPage()
        assertTrue(app.shows("十二号蛋铺"))
        assertTrue(app.shows("修改密码"))
        assertTrue(app.shows("更换登录账号"))
        assertTrue(app.shows("注销账号"))
    }

    @Test fun a13_changePassword() {
        val app = AppDriver()
        app.ownerInMainShell("13100000130")
        app.accountPage()
        app.click("修改密码")
        assertTrue(app.next() is ChangePasswordActivity)
        assertTrue(app.waitFor("原密码"))
        app.type("请输入原密码", "wrongpass0")
        app.type("请输入新密码", "newpass130")
        app.type("请输入确认新密码", "newpass130")
        app.click("确认")
        assertTrue(app.waitFor("原密码错误"))
        app.type("请输入原密码", "goodpass1")
        app.click("确认")
        assertTrue(app.waitFor("密码修改成功"))
        // A password change ends every session of the user, leaving zero.
        assertEquals(0, app.sessions("13100000130"))
        assertTrue(app.login("13100000130", "newpass130") is MainActivity)
    }

    @Test fun a14_changeLoginPhone() {
        val app = AppDriver()
        app.ownerInMainShell("13100000140")
        app.accountPage()
        app.click("更换登录账号")
        assertTrue(app.next() is OwnerAccountEditActivity)
        assertTrue(app.waitFor("新手机号"))
        app.type("请输入原手机号", "13100000140")
        app.type("请输入新手机号", "13100000141")
        app.type("请输入当前登录密码", "goodpass1")
        app.click("确认更换")
        assertTrue(app.waitFor("登录手机号已更换"))
        assertEquals("13100000141", app.stub.table("users").values.single { it["phone"] == "13100000141" }["phone"])
        // The old phone no longer matches any user, so the account was moved, not copied.
        assertTrue(app.stub.table("users").values.none { it["phone"] == "13100000140" })
    }

    @Test fun a15_editStoreContact() {
        val app = AppDriver()
        app.ownerInMainShell("13100000150", "十五号蛋铺")
        app.accountPage()
        app.click("修改联系方式")
        assertTrue(app.next() is OwnerAccountEditActivity)
        assertTrue(app.waitFor("联系人姓名"))
        // A 7-digit number is refused as a contact phone before anything is saved.
        app.type("请输入联系电话", "1310000")
        app.click("保存修改")
        assertTrue(app.waitFor("请输入正确的联系电话"))
        app.type("请输入联系人姓名", "钱十五")
        app.type("请输入联系电话", "13100000151")
        app.click("保存修改")
        assertTrue(app.waitFor("联系人已保存"))
        val store = app.stub.table("stores").values.single { it["name"] == "十五号蛋铺" }
        assertEquals("钱十五", store["contactName"])
        assertEquals("13100000151", store["contactPhone"])
    }

    @Test fun a16_logOut() {
        val app = AppDriver()
        app.ownerInMainShell("13100000160")
        app.accountPage()
        val before = app.sessions("13100000160")
        app.click("退出登录")
        assertTrue(app.waitFor("确定退出当前账号吗？"))
        app.click("确定")
        assertTrue(app.next() is AuthActivity)
        assertEquals(before - 1, app.sessions("13100000160"))
        // The next start asks for a login again.
        assertTrue(AppDriver().start() is AuthActivity)
    }

    @Test fun a17_cancelAccount_a18_askSupportAboutIt() {
        val app = AppDriver()
        app.ownerInMainShell("13100000170")
        app.accountPage()
        app.click("注销账号")
        assertTrue(app.next() is AccountCancellationActivity)
        assertTrue(app.waitFor("注销原因"))
        app.click("申请注销")
        assertTrue(app.waitFor("请选择原因或填写说明"))
        // The first radio button and the first checkbox are taken as one reason and the
        // confirmation tick.
        app.views().filterIsInstance<RadioButton>().first().performClick()
        app.views().filterIsInstance<CheckBox>().first().performClick()
        app.click("申请注销")
        app.click("确认注销")
        assertTrue(app.waitFor("注销申请已受理"))
        val userId = app.user("13100000170")["id"]
        val receipt = app.stub.table("cancellations").values.single { it["userId"] == userId }
        assertEquals("REQUESTED", receipt["state"])
        assertEquals("PENDING", app.user("13100000170")["cancellationState"])
        // A18: the receipt page's support chat reaches the platform's help desk.
        app.click("联系客服")
        app.settle { app.views().any { it is android.widget.EditText } }
        app.views().filterIsInstance<android.widget.EditText>().first().setText("请问注销多久生效？")
        app.click("发送")
        // Waits until the cancellation receipt carries the key of its help request, which then
        // indexes the helpRequests table.
        app.settle { receipt["helpRequestKey"] != null }
        val help = app.stub.table("helpRequests").getValue(receipt["helpRequestKey"] as String)
        assertTrue(help.toString().contains("请问注销多久生效？"))
        assertTrue(app.waitFor("请问注销多久生效？"))
    }

    @Test fun a19_switchActiveStore() {
        val app = AppDriver()
        val other = app.registerOwner("13100000191")
        app.openStore(other, "隔壁蛋铺", "13100000191")
        // The second owner's phone is made an employee of the other store with three permissions,
        // so the store switcher has a second store to list.
        app.addEmployee(other, "13100000190", "兼职店长", "DELIVERY", "PURCHASE", "STORE")
        app.ownerInMainShell("13100000190", "自家蛋铺")
        app.click("管理")
        app.click("切换店铺")
        assertTrue(app.waitFor("隔壁蛋铺"))
        app.click("隔壁蛋铺")
        assertTrue(app.next() is MainActivity)
        val otherId = app.stub.table("stores").values.single { it["name"] == "隔壁蛋铺" }["id"]
        // The chosen store travels in the new MainActivity's intent extra, and a session bound to
        // that store must exist.
        assertEquals(otherId, app.current.intent.getStringExtra("com.zendalia.deviceinfo.ACTIVE_STORE_ID"))
        assertTrue(app.stub.sessions.values.any { it.userId == app.user("13100000190")["id"] && it.storeId == otherId })
    }
}
