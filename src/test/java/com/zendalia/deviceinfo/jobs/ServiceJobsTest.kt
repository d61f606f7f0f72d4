package com.zendalia.deviceinfo.jobs

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import android.app.DownloadManager
import com.zendalia.deviceinfo.AppDriver
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.stub.publishAppRelease
import com.zendalia.deviceinfo.stub.answerHelpRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Service points, referrals and sharing (L), help (M), from the owner's main shell → 管理. */
@RunWith(RobolectricTestRunner::class)
class ServiceJobsTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = AppDriver.startStub()
    }

    private fun AppDriver.clickStarting(prefix: String) {
        press(views().filterIsInstance<TextView>().last { it.text.startsWith(prefix) })
        settle { false }
    }

    private fun AppDriver.userId(phone: String): String =
        stub.table("users").entries.single { (it.value["phone"] as String).endsWith(phone) }.key

    @Test fun l1_rechargeServicePoints() {
        val app = AppDriver()
        app.ownerInMainShell("13800000201")
        app.click("管理")
        app.clickStarting("服务点余额")
        app.follow()
        assertTrue(app.waitFor("100 服务点"))
        assertTrue(app.shows("暂无服务点流水"))
        app.click("立即充值")
        val orders = { app.stub.table("pointOrders").values.filter { it["userId"] == app.userId("13800000201") } }
        app.settle { orders().isNotEmpty() }
        assertTrue(app.waitFor("待支付"))
        // Billing: the order is taken and stays unpaid (the stand-in reaches no payment provider).
        val order = orders().single()
        assertEquals("P100", order["packageCode"])
        assertEquals("PENDING", order["state"])
        // Paying happens in the payment app: the job ends at the intent the app starts.
        app.click("打开支付宝")
        val pay = shadowOf(app.current).nextStartedActivity
        assertEquals("alipays", pay.data?.scheme)
        assertTrue(app.shows("待支付"))
    }

    @Test fun l3_shareInvitation() {
        val app = AppDriver()
        app.ownerInMainShell("13800000401")
        app.click("管理")
        app.click("分享邀请")
        val code = app.stub.table("referralCodes").values.let { codes -> { codes.firstOrNull { it["userId"] == app.userId("13800000401") }?.get("code") } }
        app.settle { code() != null }
        assertTrue(app.waitFor("我的邀请码：${code()}"))
        app.click("链接分享")
        assertTrue(app.waitFor("请在分享窗口中选择发送对象"))
        val chooser = shadowOf(app.current).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("share=${code()}"))
    }

    @Test fun l4_referralRewards() {
        val app = AppDriver()
        app.ownerInMainShell("13800000501")
        app.click("管理")
        app.click("有奖")
        app.follow()
        app.settle { app.shows("我的推荐码") }
        val code = app.stub.table("referralCodes").values.single { it["userId"] == app.userId("13800000501") }["code"]
        assertTrue(app.shows("我的推荐码  $code"))
        assertTrue(app.shows("可提现 ¥0.00"))
    }

    @Test fun m1_submitHelpRequest() {
        val app = AppDriver()
        app.ownerInMainShell("13800000301")
        app.click("管理")
        app.click("帮助与反馈")
        app.click("意见建议")
        app.type("请输入标题", "希望增加月报")
        app.type("请详细描述遇到的问题或建议", "每月底能看到一张汇总表")
        app.click("提交")
        val mine = { app.stub.table("helpRequests").values.filter { it["userId"] == app.userId("13800000301") } }
        app.settle { mine().isNotEmpty() }
        assertTrue(app.waitFor("希望增加月报"))
        assertEquals("每月底能看到一张汇总表", mine().single()["lastMessage"])
        assertEquals("FEEDBACK", mine().single()["requestType"])
    }

    @Test fun m2_followUpHelpRequest() {
        val app = AppDriver()
        app.ownerInMainShell("13800000302")
        app.click("管理")
        app.click("帮助与反馈")
        app.click("意见建议")
        app.type("请输入标题", "收款码问题")
        app.type("请详细描述遇到的问题或建议", "收款码上传后看不到")
        app.click("提交")
        val mine = { app.stub.table("helpRequests").entries.filter { it.value["userId"] == app.userId("13800000302") } }
        app.settle { mine().isNotEmpty() }
        assertTrue(app.waitFor("问题详情"))
        app.stub.answerHelpRequest(mine().single().key, "请重新打开收款管理")
        app.click("返回")
        app.click("收款码问题")
        assertTrue(app.waitFor("请重新打开收款管理"))
        app.views().filterIsInstance<EditText>().single().setText("已经可以了，谢谢")
        app.click("发送回复")
        app.settle { mine().single().value["lastMessage"] == "已经可以了，谢谢" }
        assertEquals("USER", mine().single().value["lastAuthorType"])
        assertTrue(app.waitFor("已经可以了，谢谢"))
    }

    /** A help request with an empty description is refused at the form: the field says why, nothing is sent. */
    @Test fun m1_emptyDescriptionIsRefused() {
        val app = AppDriver()
        app.ownerInMainShell("13800000303")
        app.click("管理")
        app.click("帮助与反馈")
        app.click("意见建议")
        app.type("请输入标题", "希望增加月报")
        app.click("提交")
        val content = app.views().filterIsInstance<EditText>().single { it.hint == "请详细描述遇到的问题或建议" }
        assertEquals(app.current.getString(R.string.help_feedback_content_required), content.error?.toString())
        assertTrue(app.stub.table("helpRequests").values.none { it["userId"] == app.userId("13800000303") })
    }

    @Test fun m4_checkVersionAndDownloadUpdate() {
        val app = AppDriver()
        app.stub.publishAppRelease("9.0.0", 900, ByteArray(64) { it.toByte() }, minimumSupportedBuild = 1, releaseNotes = "新增月报")
        try { checkVersion(app) } finally { app.stub.table("appReleases").remove("ANDROID:900") } // one stand-in serves the whole run
    }

    private fun checkVersion(app: AppDriver) {
        app.ownerInMainShell("13800000601")
        app.click("管理")
        app.click("软件版本")
        assertTrue(app.waitFor("新增月报"))
        assertTrue(app.shows("9.0.0"))
        app.click("下载更新")
        // The download itself is the system's: the job ends at the request handed to DownloadManager.
        val downloads = shadowOf(app.current.getSystemService(DownloadManager::class.java))
        val request = (0L..20L).firstNotNullOf { downloads.getRequest(it) }
        assertEquals(app.stub.table("appReleases").values.single { it["buildNumber"] == 900L }["downloadUrl"], shadowOf(request).uri.toString())
    }
}
