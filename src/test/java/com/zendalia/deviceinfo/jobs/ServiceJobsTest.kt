/*
 * Drives the app under Robolectric, mostly as a store owner, through the 管理 pages for
 * service-point recharge and appeals, invitation and referral sharing, reward withdrawals, help
 * requests, tutorials and app updates. Each test seeds users, stores and published content through
 * the stub's API or helper functions, then walks the UI with AppDriver. It checks both the screen
 * text and the stub's tables. Effects that leave the app, such as payment, sharing, downloads and
 * installs, are checked at the intent or DownloadManager request the app hands over, using
 * Robolectric shadows in place of the platform. One stub serves the whole class, so each test uses
 * its own phone numbers, and the release tests remove what they published in a finally block.
 */
package com.zendalia.deviceinfo.jobs

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.media.MediaPlayer
import android.widget.VideoView
import androidx.core.content.FileProvider
import android.widget.EditText
import android.widget.TextView
import android.app.DownloadManager
import com.zendalia.deviceinfo.AppDriver
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.SoftwareUpdateInstallActivity
import com.zendalia.deviceinfo.stub.publishAppRelease
import com.zendalia.deviceinfo.stub.answerHelpRequest
import com.zendalia.deviceinfo.stub.approveReferralReward
import com.zendalia.deviceinfo.stub.publishTutorial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.json.JSONObject
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Instant
import java.util.UUID

/** Service points, referrals and sharing (L), help (M), from the owner's main shell → 管理. */
@RunWith(RobolectricTestRunner::class)
class ServiceJobsTest {
    companion object {
        /**
         * Runs once before any test: it starts the stub and calls trustByDefault on its storage
         * before any test uploads files.
         */
        @BeforeClass @JvmStatic fun up() {
            AppDriver.startStub()
            AppDriver.stub.storage.trustByDefault()
        }
    }

    private fun AppDriver.clickStarting(prefix: String) {
        // Matches by prefix and takes the last match, for entries whose full label text is not
        // fixed, then settles with a predicate that is never true.
        press(views().filterIsInstance<TextView>().last { it.text.startsWith(prefix) })
        settle { false }
    }

    /**
     * Matches the stored phone by suffix and returns the row's key; single throws if no user or
     * more than one user ends in those digits.
     */
    private fun AppDriver.userId(phone: String): String =
        stub.table("users").entries.single { (it.value["phone"] as String).endsWith(phone) }.key

    @Test fun l1_rechargeServicePoints() {
        val app = AppDriver()
        app.ownerInMainShell("13800000201")
        app.click("管理")
        app.clickStarting("服务点余额")
        app.follow()
        // A new owner starts at 100 service points with no ledger entries.
        assertTrue(app.waitFor("100 服务点"))
        assertTrue(app.shows("暂无服务点流水"))
        app.click("立即充值")
        // orders is a lambda, so each call filters the table again while settle polls it.
        val orders = { app.stub.table("pointOrders").values.filter { it["userId"] == app.userId("13800000201") } }
        app.settle { orders().isNotEmpty() }
        assertTrue(app.waitFor("待支付"))
        // Billing: the order is taken and stays unpaid (the stand-in reaches no payment provider).
        val order = orders().single()
        assertEquals("P100", order["packageCode"])
        assertEquals("PENDING", order["state"])
        // Paying happens in the payment app: the job ends at the intent the app starts.
        app.click("打开支付宝")
        // nextStartedActivity takes the intent the app started for 打开支付宝, and only its alipays
        // scheme is checked.
        val pay = shadowOf(app.current).nextStartedActivity
        assertEquals("alipays", pay.data?.scheme)
        // The order still shows as unpaid after the handoff, since no payment result comes back.
        assertTrue(app.shows("待支付"))
    }

    /** An employee is not offered recharge: only the owner recharges service points, so 管理 has no service-point card for them. */
    @Test fun l1_employeeIsNotOfferedRecharge() {
        // An employee gets DELIVERY permission and WORK status from the owner and then logs in.
        // The test checks that 管理 shows no service-point card and that no recharge order exists
        // for the store.
        val app = AppDriver()
        val owner = app.registerOwner("13890000203")
        app.openStore(owner, "一号蛋铺", "13890000203")
        app.registerOwner("13890000204")
        app.api("POST", "/api/v1/store/employees", """{"name":"小刘","phone":"13890000204","enabled":true}""", owner)
        val employee = app.stub.table("employees").values.single { it["phone"] == "13890000204" }["id"]
        app.api("PUT", "/api/v1/store/employees/$employee/permissions", """{"field":"DELIVERY","enabled":true,"expectedVersion":1}""", owner)
        app.api("PUT", "/api/v1/store/employees/$employee/work-status", """{"status":"WORK","expectedVersion":1}""", owner)
        app.login("13890000204")
        app.click("管理")
        // 管理 offers the employee their own pages, and no service-point card to recharge from.
        assertTrue(app.waitFor("切换店铺"))
        assertTrue(!app.shows("服务点余额"))
        val store = app.stub.table("stores").values.single { it["ownerUserId"] == app.userId("13890000203") }["id"]
        assertTrue(app.stub.table("pointOrders").values.none { it["storeId"] == store })
    }

    /** An owner whose recharge order (L1) stayed unpaid for more than ten minutes, on the appeal form; returns the order. */
    private fun AppDriver.onAppealForm(phone: String): Map<String, Any?> {
        // The order is created directly through the API with a known clientRequestId, so the order
        // can be found and backdated without going through the recharge UI.
        val token = registerOwner(phone)
        openStore(token, "一号蛋铺", phone)
        val store = stub.table("stores").values.single { it["ownerUserId"] == userId(phone) }["id"]
        val requestId = UUID.randomUUID().toString()
        api("POST", "/api/v1/store/service-points/orders",
            """{"clientRequestId":"$requestId","packageCode":"P100","expectedStoreId":"$store","expectedAccountId":"${userId(phone)}"}""", token)
        val order = stub.table("pointOrders").values.single { it["clientRequestId"] == requestId }
        // Backdating createdAt by 11 minutes puts the order past the ten-minute point at which
        // 充值未到账？ is offered.
        order["createdAt"] = Instant.now().minusSeconds(11 * 60).toString()
        login(phone)
        click("管理")
        clickStarting("服务点余额")
        follow()
        // check stops the setup with the screen's current texts as its message, which shows where
        // navigation went wrong.
        check(waitFor("充值未到账？")) { texts() }
        click("充值未到账？")
        follow()
        check(waitFor("充值未到账申诉")) { texts() }
        // The returned map gives the tests the order's id and clientRequestId.
        return order
    }

    @Test fun l2_appealRechargeNeverArrived() {
        val app = AppDriver()
        val order = app.onAppealForm("13890000201")
        // The amount field is found by its 0.00 hint.
        app.type("0.00", "100")
        app.click("上传截图")
        app.pickImage("paid")
        assertTrue(app.waitFor("已就绪"))
        app.click("提交")
        assertTrue(app.waitFor("提交成功，您可以稍后在反馈中心查看处理进程！"))
        // The help request is stored under the order's clientRequestId, so the appeal is read by
        // the same key that created the order.
        @Suppress("UNCHECKED_CAST")
        val appeal = app.stub.table("helpRequests").getValue(order["clientRequestId"] as String)["rechargeAppeal"] as Map<String, Any?>
        assertEquals(order["id"], appeal["orderId"])
        // The amount is kept as the typed yuan string, 100, and the one picked screenshot is its
        // only file.
        assertEquals("100", appeal["amountYuan"])
        assertEquals(1, (appeal["files"] as List<*>).size)
    }

    /** An appeal needs a paid amount with at most two decimals and at least one screenshot; a refused one is not sent. */
    @Test fun l2_appealWithoutAmountOrScreenshotIsRefused() {
        val app = AppDriver()
        val order = app.onAppealForm("13890000202")
        // 12.345 has three decimals, so the first submit is refused over the amount.
        app.type("0.00", "12.345")
        app.click("提交")
        assertTrue(app.shows("请输入正确的实际支付金额，最多两位小数"))
        // 100 passes the amount rule, but with no screenshot the second submit is refused over the
        // upload.
        app.type("0.00", "100")
        app.click("提交")
        assertTrue(app.shows("请上传1～3张付款截图"))
        // No help request under the order's key means neither refusal reached the stub.
        assertTrue(app.stub.table("helpRequests")[order["clientRequestId"] as String] == null)
    }

    /**
     * Native graphics mode makes the poster actually render, so its pixels can be decoded and
     * sampled below.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun l3_shareInvitation() {
        val app = AppDriver()
        app.ownerInMainShell("13800000401")
        app.click("管理")
        app.click("分享邀请")
        // code runs the lookup again on each call, so settle can wait until the referral code
        // exists.
        val code = app.stub.table("referralCodes").values.let { codes -> { codes.firstOrNull { it["userId"] == app.userId("13800000401") }?.get("code") } }
        app.settle { code() != null }
        assertTrue(app.waitFor("我的邀请码：${code()}"))
        app.click("链接分享")
        assertTrue(app.waitFor("请在分享窗口中选择发送对象"))
        // Link sharing goes out as ACTION_CHOOSER wrapping a send intent whose text carries
        // share=<code>.
        val chooser = shadowOf(app.current).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("share=${code()}"))
        app.click("图片分享")
        // The poster has to be drawn before sharing, so this settle gets the larger count of 30
        // and uses peek, which leaves the intent queued.
        app.settle(30) { shadowOf(app.current).peekNextStartedActivity() != null }
        assertTrue(app.shows("请在分享窗口中选择发送对象"))
        // nextStartedActivity now takes the intent that peek left queued, and the image send
        // intent is read from its EXTRA_INTENT.
        val image = shadowOf(app.current).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", image.type)
        val uri = image.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The PNG is read back through the content URI the app shared.
        val poster = app.current.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        val layout = JSONObject(app.current.assets.open("invitation/layouts.json").bufferedReader().readText())
        // The poster's size must match the width and height in the bundled
        // invitation/layouts.json.
        assertEquals(layout.getInt("width") to layout.getInt("height"), poster.width to poster.height)
        val pixels = IntArray(poster.width * poster.height).also { poster.getPixels(it, 0, poster.width, 0, 0, poster.width, poster.height) }
        // ZXing decodes the QR code from the raw ARGB pixels, and its text must end with the share
        // parameter.
        val qr = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(poster.width, poster.height, pixels))))
        assertTrue(qr.text.endsWith("share=${code()}"))
        // The code's text is drawn in the code box of the template the file is named after, in the layout's colour.
        val templates = layout.getJSONArray("templates").let { t -> (0 until t.length()).map(t::getJSONObject) }
        // A file name starting invitation-2-, for example, selects the template with id 2, and
        // that template's code box is checked.
        val box = templates.single { uri.lastPathSegment!!.startsWith("invitation-${it.getInt("id")}-") }.getJSONObject("code")
        val (x, y, colour) = Triple(box.getInt("x"), box.getInt("y"), Color.parseColor(box.getString("color")))
        // Passes if any pixel inside the box equals the layout colour exactly; row * width +
        // column indexes the row-major pixel array.
        assertTrue((y until y + box.getInt("height")).any { row -> (x until x + box.getInt("width")).any { pixels[row * poster.width + it] == colour } })
    }

    @Test fun l4_referralRewards() {
        val app = AppDriver()
        app.ownerInMainShell("13800000501")
        app.click("管理")
        app.click("有奖")
        app.follow()
        app.settle { app.shows("我的推荐码") }
        // A new owner's page shows their referral code after two spaces, and ¥0.00 available to
        // withdraw.
        val code = app.stub.table("referralCodes").values.single { it["userId"] == app.userId("13800000501") }["code"]
        assertTrue(app.shows("我的推荐码  $code"))
        assertTrue(app.shows("可提现 ¥0.00"))
    }

    /** An owner whose referral code brought in [invitedPhone]'s store, with a ¥20 reward the platform approved, on 推荐奖励. */
    private fun AppDriver.onRewardsPage(phone: String, invitedPhone: String) {
        val token = registerOwner(phone)
        openStore(token, "一号蛋铺", phone)
        // The code is taken from the raw JSON response by regex, as the first "code" field's
        // value.
        val code = Regex("\"code\":\"([^\"]+)\"").find(api("POST", "/api/v1/referrals/code", "{}", token))!!.groupValues[1]
        // The invited owner opens a second store with that referral code, which creates the
        // referral row looked up on the next line.
        api("POST", "/api/v1/onboarding/store", """{"storeName":"二号蛋铺","contactName":"店长","contactPhone":"$invitedPhone","referralCode":"$code"}""",
            registerOwner(invitedPhone))
        // The reward is approved for the invited store's id at 20.00, the amount the tests then
        // expect to be withdrawable.
        stub.approveReferralReward(stub.table("referrals").values.single { it["code"] == code }["storeId"] as String, "20.00")
        login(phone)
        click("管理")
        click("有奖")
        follow()
    }

    @Test fun l4_withdrawReferralRewards() {
        val app = AppDriver()
        app.onRewardsPage("13890000401", "13890000402")
        assertTrue(app.waitFor("可提现 ¥20.00"))
        app.click("申请提现")
        app.type("银行卡号", "6222000011112345")
        app.type("开户名", "王店长")
        app.type("开户行", "工商银行")
        app.click("确认")
        // Only the card's last four digits are shown: 2345 from 6222000011112345.
        assertTrue(app.waitFor("银行卡尾号 2345"))
        // The whole ¥20.00 moves to 审核中, and the stored withdrawal is PENDING for that amount.
        assertTrue(app.shows("审核中 ¥20.00"))
        val withdrawal = app.stub.table("withdrawals").values.single { it["userId"] == app.userId("13890000401") }
        assertEquals("20.00", withdrawal["amount"])
        assertEquals("PENDING", withdrawal["state"])
    }

    /** A withdrawal needs a card number of 8 to 32 digits and the holder's name and bank; a refused one is not sent. */
    @Test fun l4_withdrawalWithBadBankDetailsIsRefused() {
        val app = AppDriver()
        app.onRewardsPage("13890000403", "13890000404")
        app.settle { app.shows("可提现 ¥20.00") }
        app.click("申请提现")
        // 6222 0000 holds eight digits but contains a space, so it is not a plain run of 8 to 32
        // digits.
        app.type("银行卡号", "6222 0000")
        app.type("开户名", "王店长")
        app.type("开户行", "工商银行")
        app.click("确认")
        assertTrue(app.shows("请填写正确的银行卡号、开户名和开户行"))
        app.type("银行卡号", "6222000011112345")
        // A blank holder name counts as missing, so the valid card number is still refused.
        app.type("开户名", " ")
        app.click("确认")
        assertTrue(app.shows("请填写正确的银行卡号、开户名和开户行"))
        assertTrue(app.stub.table("withdrawals").values.none { it["userId"] == app.userId("13890000403") })
    }

    @Test fun m3_watchTutorials() {
        val app = AppDriver()
        // The first tutorial is tagged DELIVERY and OWNER and its key is kept; the second is
        // tagged only PURCHASE, so the category filter can separate the two.
        val key = app.stub.publishTutorial("开始送货", "在送货页点开始送货，按顺序送达每位客户", listOf("DELIVERY", "OWNER"), ByteArray(256) { it.toByte() })
        app.stub.publishTutorial("进货结算", "进货完成后核对金额再结算", listOf("PURCHASE"), ByteArray(64))
        app.ownerInMainShell("13890000301")
        app.click("管理")
        app.click("帮助与反馈")
        app.click("使用教程")
        app.follow()
        assertTrue(app.waitFor("进货结算"))
        assertTrue(app.shows("开始送货"))
        // The 进货 filter keeps only the PURCHASE tutorial.
        app.click("进货")
        app.settle { !app.shows("开始送货") }
        assertTrue(app.shows("进货结算"))
        app.click("全部")
        // 顺序 appears only in the first tutorial's text, not in either title, so this checks that
        // search covers body text and drops the other tutorial.
        app.type("搜索标题、文字内容", "顺序")
        app.settle { !app.shows("进货结算") && app.shows("开始送货") }
        assertTrue(app.shows("搜索结果"))
        app.click("开始送货")
        assertTrue(app.waitFor("文字教程"))
        app.click("播放视频")
        // The media framework plays the video to its end.
        val video = shadowOf(app.views().filterIsInstance<VideoView>().single())
        // The VideoView must point at the videoUrl the stub stored for that tutorial.
        assertEquals(app.stub.table("tutorials").getValue(key)["videoUrl"], video.videoURIString)
        val player = MediaPlayer()
        // The shadow's listeners are called by hand with a bare MediaPlayer, prepared and then
        // completed, which is what leads the app to record the tutorial as finished.
        video.onPreparedListener.onPrepared(player)
        video.onCompletionListener.onCompletion(player)
        // Completions are keyed as userId:tutorialKey.
        app.settle { app.stub.table("tutorialCompletions").containsKey("${app.userId("13890000301")}:$key") }
        assertTrue(app.stub.table("tutorialCompletions").containsKey("${app.userId("13890000301")}:$key"))
        app.click("退出播放")
        assertTrue(app.shows("已看完"))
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
        // mine filters the table again on each call, so settle can poll it.
        val mine = { app.stub.table("helpRequests").values.filter { it["userId"] == app.userId("13800000301") } }
        app.settle { mine().isNotEmpty() }
        assertTrue(app.waitFor("希望增加月报"))
        // The description becomes lastMessage, and the 意见建议 form files the request as FEEDBACK.
        assertEquals("每月底能看到一张汇总表", mine().single()["lastMessage"])
        assertEquals("FEEDBACK", mine().single()["requestType"])
    }

    /** A phone callback is asked for by name, phone and a later time, with no description: those fields are the request. */
    @Test fun m1_askForPhoneCallback() {
        val app = AppDriver()
        app.ownerInMainShell("13800000304")
        app.click("管理")
        app.click("帮助与反馈")
        app.click("电话求助")
        app.type("请输入联系人姓名", "王店长")
        app.type("请输入联系电话", "13800000304")
        // The time field is pressed rather than typed into, and pressing it opens the pickers.
        app.press(app.views().filterIsInstance<EditText>().single { it.hint == "请选择方便接听的时间" })
        app.settle { false }
        // The date, then the time dialog, each offering an hour from now: both accepted as offered.
        repeat(2) {
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Each pass takes the latest dialog, first the date picker and then the time picker,
            // and accepts the offered value with its positive button.
            app.settle { false }
        }
        // The last 提交 on screen is pressed, in case more than one view carries that text.
        app.press(app.views().filterIsInstance<TextView>().last { it.text == "提交" })
        assertTrue(app.waitFor("预约已提交，客服会按时联系你"))
        assertTrue(app.shows("问题详情"))
        assertTrue(app.shows("王店长"))
        val request = app.stub.table("helpRequests").values.single { it["userId"] == app.userId("13800000304") }
        assertEquals("PHONE_HELP", request["requestType"])
        assertEquals("王店长", request["contactName"])
        assertEquals("13800000304", request["contactPhone"])
        // Accepting the offered time, an hour ahead, leaves preferredContactAt later than now.
        assertTrue(Instant.parse(request["preferredContactAt"] as String).isAfter(Instant.now()))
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
        // The staff answer is added by the request's key while the detail screen is open, and
        // going back and reopening the request loads it.
        app.stub.answerHelpRequest(mine().single().key, "请重新打开收款管理")
        app.click("返回")
        app.click("收款码问题")
        assertTrue(app.waitFor("请重新打开收款管理"))
        // The detail page has a single EditText, the reply box.
        app.views().filterIsInstance<EditText>().single().setText("已经可以了，谢谢")
        app.click("发送回复")
        // The reply becomes lastMessage, with USER as its author type.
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
        // The error is compared with the string resource itself, so the test follows any rewording
        // of that resource.
        assertEquals(app.current.getString(R.string.help_feedback_content_required), content.error?.toString())
        assertTrue(app.stub.table("helpRequests").values.none { it["userId"] == app.userId("13800000303") })
    }

    @Test fun m4_checkVersionAndDownloadUpdate() {
        val app = AppDriver()
        app.stub.publishAppRelease("9.0.0", 900, ByteArray(64) { it.toByte() }, minimumSupportedBuild = 1, releaseNotes = "新增月报")
        // finally removes the ANDROID:900 release even if a check fails, so later tests in the
        // shared stub never see it.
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
        // Ids 0 to 20 are probed and the first existing request is taken, since the shadow numbers
        // downloads from 0.
        val request = (0L..20L).firstNotNullOf { downloads.getRequest(it) }
        assertEquals(app.stub.table("appReleases").values.single { it["buildNumber"] == 900L }["downloadUrl"], shadowOf(request).uri.toString())
    }

    @Test fun m5_installDownloadedUpdate() {
        val app = AppDriver()
        // Known bytes let the archive the installer receives be compared byte for byte with what
        // was published.
        val apk = ByteArray(64) { (it * 3).toByte() }
        app.stub.publishAppRelease("9.1.0", 910, apk, releaseNotes = "新增安装提示")
        try { install(app, apk) } finally { app.stub.table("appReleases").remove("ANDROID:910") } // one stand-in serves the whole run
    }

    private fun install(app: AppDriver, apk: ByteArray) {
        app.ownerInMainShell("13890000501")
        app.click("管理")
        app.click("软件版本")
        assertTrue(app.waitFor("新增安装提示"))
        // Robolectric's DownloadManager numbers downloads from 0, a real one from 1: the phone downloaded something before.
        app.current.getSystemService(DownloadManager::class.java)!!.enqueue(DownloadManager.Request(Uri.parse("https://127.0.0.1/earlier.bin")))
        app.click("下载更新")
        // The system's DownloadManager fetches the package from the stand-in and reports it done.
        val downloads = shadowOf(app.current.getSystemService(DownloadManager::class.java))
        val id = (1L..20L).first { downloads.getRequest(it) != null }
        val request = shadowOf(downloads.getRequest(id))
        // The test fetches the package over HTTP from the request's URI itself, doing the part a
        // real download manager would do.
        val bytes = OkHttpClient().newCall(Request.Builder().url(request.uri.toString()).build()).execute().use { it.body!!.bytes() }
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL)
        shadowOf(app.current.contentResolver).registerInputStream(Uri.parse("content://downloads/all_downloads/$id"), ByteArrayInputStream(bytes))
        // The package manager reads the archive as this app's next build, signed with the installed app's key.
        val packages = shadowOf(app.current.packageManager)
        // The installed package and the archive share one SigningInfo with a single signature, so
        // their signatures match.
        val signing = Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(Signature("0a0b0c"))) }
        packages.getInternalMutablePackageInfo(app.current.packageName).signingInfo = signing
        // The archive is expected in the cache under software-updates/<id>.apk, for example
        // software-updates/1.apk.
        val archive = File(app.current.cacheDir, "software-updates/$id.apk")
        // longVersionCode 910 matches the build number that was published.
        packages.setPackageArchiveInfo(archive.path, PackageInfo().apply {
            packageName = app.current.packageName; longVersionCode = 910; signingInfo = signing
        })
        // Package installs are allowed, so the app can open the installer.
        packages.setCanRequestPackageInstalls(true)
        // The next screen the owner opens finds the finished download and opens the installer.
        app.click("返回")
        app.click("帮助与反馈")
        app.click("使用教程")
        app.follow()
        // The second follow must land on SoftwareUpdateInstallActivity, started when the tutorials
        // screen opened.
        assertTrue(app.follow() is SoftwareUpdateInstallActivity)
        val installer = shadowOf(app.current).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The installer receives a FileProvider URI for the archive under the software-update
        // authority.
        assertEquals(FileProvider.getUriForFile(app.current, "com.zendalia.deviceinfo.software-update", archive), installer.data)
        assertTrue(archive.readBytes().contentEquals(apk))
    }
}
