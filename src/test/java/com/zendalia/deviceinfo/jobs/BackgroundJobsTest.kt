package com.zendalia.deviceinfo.jobs

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.TextView
import com.zendalia.deviceinfo.ZendaLiaApplication
import com.zendalia.deviceinfo.data.OnlineNetworkState
import com.zendalia.deviceinfo.gpsFix
import com.zendalia.deviceinfo.stub.BackendStub
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import com.zendalia.deviceinfo.AppDriver
import com.zendalia.deviceinfo.stub.approveReferralReward
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID

/** Background and cross-cutting jobs (N): live store changes, the delivery route, the offline notice and resumed writes. */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = AppDriver.startStub()
    }

    private fun AppDriver.userId(phone: String): String =
        stub.table("users").entries.single { (it.value["phone"] as String).endsWith(phone) }.key

    private fun String.field(name: String): String = Regex("\"$name\":\"?([^\",}]+)").find(this)!!.groupValues[1]

    /** An owner with a ready store open for business, today's price and one pending delivery to 东街早餐店; returns the token. */
    private fun AppDriver.openForDelivery(phone: String): String {
        val token = registerOwner(phone)
        openStore(token, "送货蛋铺", phone)
        api("POST", "/api/v1/store/daily-prices",
            """{"clientRequestId":"${UUID.randomUUID()}","purchasePrice":"100","deliveryPrice":"120","retailPrice":"130"}""", token)
        api("PUT", "/api/v1/store/payment-methods",
            """{"expectedVersion":0,"methods":[{"type":"TEXT","key":"${UUID.randomUUID()}","name":"银行转账","paymentInformation":"工行 6222 0001","enabled":true}]}""",
            token)
        api("POST", "/api/v1/store/business-processes/start", """{"clientRequestId":"${UUID.randomUUID()}"}""", token)
        val customer = api("POST", "/api/v1/store/customers",
            """{"customerType":"DELIVERY","name":"东街早餐店","contactName":"李","contactPhone":"13400009999"}""", token)
        api("POST", "/api/v1/store/customer-delivery-tasks",
            """{"customerId":"${customer.field("id")}","assignedUserId":"${userId(phone)}","estimatedBoxes":3,"clientRequestId":"${UUID.randomUUID()}"}""",
            token)
        return token
    }

    /** Clicks [text] and settles only until [until] holds. */
    private fun AppDriver.tap(text: String, until: () -> Boolean = { false }) {
        press(views().filterIsInstance<TextView>().last { it.text.toString() == text && it !is EditText })
        settle(3, until)
    }

    /** The owner's other phone: a websocket to the stand-in under [token] that sends one command and waits for its answer. */
    private fun AppDriver.commandFromOtherPhone(token: String, type: String, payload: String): String {
        val answer = CompletableFuture<String>()
        val socket = OkHttpClient().newWebSocket(
            Request.Builder().url(stub.baseUrl.replace("http", "ws") + BackendStub.SOCKET_PATH).header("Authorization", "Bearer $token").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { if (text.contains("\"requestId\":\"other\"")) answer.complete(text) }
            },
        )
        socket.send("""{"type":"$type","requestId":"other","payload":$payload}""")
        return answer.get(10, TimeUnit.SECONDS).also { socket.close(1000, null) }
    }

    @Test fun n1_liveStoreChanges() {
        val app = AppDriver()
        val token = app.registerOwner("13890000601")
        app.openStore(token, "一号蛋铺", "13890000601")
        app.api("POST", "/api/v1/store/business-processes/start", """{"clientRequestId":"${UUID.randomUUID()}"}""", token)
        val business = app.stub.table("processes").values.last { it["status"] == "RUNNING" }
        app.login("13890000601")
        app.click("进货")
        val realtime = (app.current.application as ZendaLiaApplication).appContainer.storeRealtimeRepository
        app.settle(30) { app.runServices(); realtime.isRealtimeConnectedForBusiness(business["processKey"] as String) }
        assertTrue(app.shows("开始进货"))
        // On the owner's other phone a purchase run starts; this phone hears of it over its realtime socket.
        val answer = app.commandFromOtherPhone(token, "task.start",
            """{"taskType":"PURCHASE","businessProcessKey":"${business["processKey"]}","clientRequestId":"${UUID.randomUUID()}","carriedEmptyBoxes":5,"carriedChangeAmount":"100"}""")
        assertTrue(answer, answer.contains("command.result"))
        assertTrue(app.waitFor("结束进货"))
        assertEquals("IN_PROGRESS", app.stub.table("tasks").values.single { it["assignedUserId"] == app.userId("13890000601") }["status"])
    }

    @Test fun n2_recordRouteDuringRun() {
        val app = AppDriver()
        app.openForDelivery("13890000701")
        gpsFix()
        app.login("13890000701")
        app.click("送货")
        app.click("刷新")
        assertTrue(app.waitFor("东街早餐店"))
        app.tap("开始送货")
        app.runServices()
        app.settle { app.shows("装车货物") }
        app.views().filterIsInstance<EditText>().let { it[0].setText("20"); it[1].setText("100") }
        app.tap("开始送货")
        val run = { app.stub.table("tasks").values.single { it["assignedUserId"] == app.userId("13890000701") && it["taskType"] == "DELIVERY" } }
        app.settle { run()["status"] == "IN_PROGRESS" }
        // The running task asks the realtime service to follow the phone's position; the phone moves on.
        app.settle(3) { app.runServices(); false }
        val notices = shadowOf(app.current.getSystemService(NotificationManager::class.java))
        assertTrue(notices.allNotifications.any { it.extras.getString(Notification.EXTRA_TEXT) == "正在接收店铺实时消息并共享位置" })
        gpsFix(31.2404, 121.4837)
        // The route reaches the stand-in with the socket's next heartbeat (every 20 s).
        val route = { app.stub.table("tracking").values.filter { it["taskKey"] == run()["taskKey"] }.map { it["record"].toString() } }
        app.settle(150) { route().isNotEmpty() }
        assertTrue(route().toString(), route().any { it.contains("\"kind\":\"ROUTE\"") && it.contains("31.2404") })
    }

    /** An owner whose referral code brought in a store with an approved ¥20 reward, on the withdrawal form. */
    private fun AppDriver.onWithdrawalForm(phone: String, invitedPhone: String) {
        val token = registerOwner(phone)
        openStore(token, "一号蛋铺", phone)
        val code = Regex("\"code\":\"([^\"]+)\"").find(api("POST", "/api/v1/referrals/code", "{}", token))!!.groupValues[1]
        api("POST", "/api/v1/onboarding/store",
            """{"storeName":"二号蛋铺","contactName":"店长","contactPhone":"$invitedPhone","referralCode":"$code"}""", registerOwner(invitedPhone))
        stub.approveReferralReward(stub.table("referrals").values.single { it["code"] == code }["storeId"] as String, "20.00")
        login(phone)
        click("管理")
        click("有奖")
        follow()
        settle { shows("可提现 ¥20.00") }
        click("申请提现")
        type("银行卡号", "6222000011112345")
        type("开户名", "王店长")
        type("开户行", "工商银行")
    }

    /**
     * The withdrawal reaches the stand-in but its answer is lost: the page warns that data can't be updated, and once
     * the stand-in answers again the same confirmation settles the journaled write from the server's request lookup
     * instead of sending a second withdrawal.
     */
    @Test fun n4_offlineNoticeAndInterruptedWriteResumed() {
        val app = AppDriver()
        app.onWithdrawalForm("13890000801", "13890000802")
        val mine = { app.stub.table("withdrawals").values.filter { it["userId"] == app.userId("13890000801") } }
        val warning = "数据暂时无法更新，请稍后重试"
        app.stub.dropAnswersFromNextWrite = true
        try {
            app.tap("确认") { warning in app.windowTexts() }
            app.settle { warning in app.windowTexts() }
            assertTrue(app.windowTexts().toString(), warning in app.windowTexts())
            assertEquals(1, mine().size)
        } finally {
            app.stub.dropAnswersFromNextWrite = false
            app.stub.dropAnswers = false
        }
        // A minute on, the app checks the stand-in again, finds it answering, and takes writes again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        app.settle { OnlineNetworkState.available.value }
        app.click("确认")
        assertTrue(app.waitFor("银行卡尾号 2345"))
        assertTrue(app.shows("审核中 ¥20.00"))
        assertEquals(1, mine().size)
    }

    /** The texts of every window the app shows, its own message windows included. */
    private fun AppDriver.windowTexts(): List<String> =
        WindowManagerGlobal.getInstance().windowViews.flatMap { all(it) }.filter { it.isShown }
            .filterIsInstance<TextView>().map { it.text.toString() }
}
