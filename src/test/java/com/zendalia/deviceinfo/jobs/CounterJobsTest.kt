/*
 * Drives the store counter's jobs end to end under Robolectric. Each test builds its owner, store
 * and records through AppDriver's api calls, then taps through the screens by their visible
 * labels. It then checks both what is shown and the rows the stub stored in its tables. The
 * private AppDriver extensions are layered: ownerWithCollection builds on ownerWithCustomer, and
 * openPayables builds on ownerWithPayables, which also starts a purchase run over the realtime
 * socket. All tests share one stub started before the class, so each test uses its own phone
 * number, and lookups such as collectionOf expect exactly one matching row.
 */
package com.zendalia.deviceinfo.jobs

import com.zendalia.deviceinfo.AppDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Area C: the store counter's jobs (retail, shipment, balance, payables, collections), each from SplashActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CounterJobsTest {
    companion object { @BeforeClass @JvmStatic fun up() = AppDriver.startStub() }

    /** An owner with a ready store and a delivery customer named [customer], made at the stand-in. */
    private fun AppDriver.ownerWithCustomer(phone: String, customer: String): String {
        // registerOwner returns the owner's bearer token, which every later api call of this
        // helper sends.
        val token = registerOwner(phone)
        openStore(token, "一号蛋铺", phone)
        // Creates the customer at the stub only; tests find its id afterwards by name through
        // customerId.
        api("POST", "/api/v1/store/customers", """{"customerType":"DELIVERY","name":"$customer"}""", token)
        return token
    }

    /**
     * An owner whose store is open for business (prices 150 / 170 / 12) and has shipped [boxes] boxes to [customer] at
     * the stand-in, unpaid in cash: one pending collection of boxes × 170 on the Store tab.
     */
    private fun AppDriver.ownerWithCollection(phone: String, customer: String, boxes: Int = 2): String {
        val token = ownerWithCustomer(phone, customer)
        // Each write here carries a fresh random clientRequestId, so no two requests of any test
        // share one. The prices are purchase 150, delivery 170 and retail 12, the same ones
        // openForBusiness types through the UI.
        api("POST", "/api/v1/store/daily-prices",
            """{"clientRequestId":"${java.util.UUID.randomUUID()}","purchasePrice":"150","deliveryPrice":"170","retailPrice":"12"}""", token)
        // Starts the business process at the stub after the day's prices are set and before the
        // shipment is recorded.
        api("POST", "/api/v1/store/business-processes/start", """{"clientRequestId":"${java.util.UUID.randomUUID()}"}""", token)
        // Takes the last customer row with that name. last throws if there is none, so the helper
        // fails loudly if the creation above did not land.
        val id = stub.table("customers").entries.last { it.value["name"] == customer }.key
        // The receivable is boxes × 170, the delivery price. With the default 2 boxes it is 340,
        // which the collection tests read back as 340.00 元 and ¥340. Delivered and returned boxes
        // are equal, so there is no empty-box shortfall.
        api("POST", "/api/v1/store/shipment-records",
            """{"clientRequestId":"${java.util.UUID.randomUUID()}","customerId":"$id","deliveredBoxes":$boxes,"returnedEmptyBoxes":$boxes,
               "expectedDeliveryUnitPrice":"170","receivableAmount":"${170 * boxes}","paymentMethodKey":"CASH"}""", token)
        return token
    }

    /** An owner in the main shell on the Store tab with the business day open. */
    private fun AppDriver.openForBusiness(phone: String, token: String? = null) {
        // Without a token, the owner is made through ownerInMainShell. With a token, the owner
        // already made through the api only logs in, so the customer seeded beforehand belongs to
        // the store shown.
        if (token == null) ownerInMainShell(phone) else login(phone)
        // Opens the day through the UI form with purchase, delivery and retail prices of 150, 170
        // and 12. Retail at 12 per kg is what makes c1's 5 kg cost ¥60.
        click("开始营业")
        type("请输入进货价", "150")
        type("请输入送货价", "170")
        type("请输入零售价", "12")
        click("确认开业")
        // A prompt offering 稍后再说 may follow the opening. It is dismissed only if it shows within
        // the short wait of 3, so the helper passes whether or not it appears.
        if (waitFor("稍后再说", 3)) click("稍后再说")
        // The day counts as open once the 结束营业 (end business) button shows; otherwise check fails
        // with every text on screen as its message.
        check(waitFor("结束营业")) { texts() }
    }

    /** Clicks the view whose text starts with [prefix] (labels that carry an amount). */
    private fun AppDriver.clickStarting(prefix: String) {
        // Matches by prefix because these labels end in an amount. Of several matches, the last
        // TextView is pressed; with none, an error lists the screen's texts.
        press(
            views().filterIsInstance<android.widget.TextView>().lastOrNull { it.text.startsWith(prefix) }
                ?: error("no \"$prefix…\" on screen: ${texts()}"),
        )
        // settle gets a condition that never holds, so it cannot end early on a match after the
        // press.
        settle { false }
    }

    /** Clicks the [index]th view whose text is [text] (cards repeat their labels). */
    private fun AppDriver.clickNth(text: String, index: Int) {
        // getOrNull turns an index beyond the matches into the error with the screen's texts
        // instead of an IndexOutOfBoundsException. Index 0 is the first card in view order.
        press(views().filterIsInstance<android.widget.TextView>().filter { it.text.toString() == text }.getOrNull(index) ?: error("no $index. \"$text\": ${texts()}"))
        settle { false }
    }

    /** The last flash message the main shell showed (its text stays after the message hides). */
    private fun AppDriver.flash(): String =
        all(current.window.decorView).filterIsInstance<com.zendalia.deviceinfo.ui.FlashMessageOverlay>().single().let { overlay ->
            ((overlay.getChildAt(0) as android.view.ViewGroup).getChildAt(1) as android.widget.TextView).text.toString()
        }

    /**
     * Same lookup as in ownerWithCollection: the key of the last customer row whose name matches.
     */
    private fun AppDriver.customerId(name: String): String = stub.table("customers").entries.last { it.value["name"] == name }.key

    /**
     * single throws unless exactly one collection belongs to that customer, so a second shipment
     * to the same customer would break this lookup.
     */
    private fun AppDriver.collectionOf(customer: String) =
        stub.table("collections").values.single { it["customerId"] == customerId(customer) }

    /** The texts of every showing dialog (a sheet stays open under the form it started). */
    private fun AppDriver.dialogTexts(): List<String> = org.robolectric.shadows.ShadowDialog.getShownDialogs().filter { it.isShowing }
        .flatMap { all(it.window!!.decorView) }.filter { it.isShown }.filterIsInstance<android.widget.TextView>().map { it.text.toString() }

    /**
     * Matches by containment, so a label such as 共 1 笔待付款 is found inside longer text.
     */
    private fun AppDriver.anyDialogShows(text: String): Boolean = dialogTexts().any { it.contains(text) }

    /**
     * Reads the error set on the field whose hint is exactly the given one, or null when it has
     * none. first throws if no such field is on screen.
     */
    private fun AppDriver.errorOf(hint: String): String? =
        views().filterIsInstance<android.widget.EditText>().first { it.hint?.toString() == hint }.error?.toString()


    /**
     * Captures the first quoted string value of the field in a JSON answer; for example,
     * "taskKey":"abc" gives abc. An absent or unquoted value makes !! throw.
     */
    private fun id(answer: String, field: String) = Regex("\"$field\":\"([^\"]+)\"").find(answer)!!.groupValues[1]

    /** Starts a purchase run for [token] as the app does: the task.start command on the realtime socket. Returns its key. */
    private fun AppDriver.startPurchaseRun(token: String, business: String): String {
        // The reply arrives on OkHttp's listener thread, and the blocking queue hands it over to
        // the test thread.
        val answer = java.util.concurrent.LinkedBlockingQueue<String>()
        val socket = okhttp3.OkHttpClient().newWebSocket(
            okhttp3.Request.Builder().url(stub.baseUrl.trimEnd('/') + "/api/v1/session/realtime/socket").header("Authorization", "Bearer $token").build(),
            object : okhttp3.WebSocketListener() {
                // Only a message echoing requestId start, the id sent below, is queued; any other
                // push on the socket is ignored.
                override fun onMessage(webSocket: okhttp3.WebSocket, text: String) { if ("\"requestId\":\"start\"" in text) answer.add(text) }
            })
        // OkHttp queues outgoing messages until the socket opens, so sending right after
        // newWebSocket is fine. The run is a PURCHASE task on the given business process, carrying
        // 10 empty boxes.
        socket.send("""{"type":"task.start","requestId":"start","payload":{"taskType":"PURCHASE","businessProcessKey":"$business",
            "carriedEmptyBoxes":10,"clientRequestId":"${java.util.UUID.randomUUID()}"}}""")
        // Waits up to 10 seconds; with no reply, checkNotNull fails the helper with its message.
        val reply = checkNotNull(answer.poll(10, java.util.concurrent.TimeUnit.SECONDS)) { "no answer to task.start" }
        // 1000 is the WebSocket normal-closure code. The socket is closed as soon as the one reply
        // is read.
        socket.close(1000, null)
        // The taskKey names the run in the purchase-empty-box-releases paths used below.
        return id(reply, "taskKey")
    }

    /**
     * An owner whose store owes two suppliers, made at the stand-in: a purchase run (started as the app's realtime
     * command does) left [prepaid] a cash prepayment of 100 for the store to pay, and took 3 boxes from [received]
     * (unit price 100) whose 300 the store pays by WeChat (the store's WeChat balance is 0) to the supplier's WeChat account. Returns the owner's token.
     */
    private fun AppDriver.ownerWithPayables(phone: String, prepaid: String = "钱家蛋场", received: String = "孙家蛋场"): String {
        val token = registerOwner(phone)
        openStore(token, "一号蛋铺", phone)
        api("POST", "/api/v1/store/business-processes/start", """{"clientRequestId":"${java.util.UUID.randomUUID()}"}""", token)
        // Purchase price 100 is the unit price the receipt below expects: 3 boxes × 100 = 300.
        api("POST", "/api/v1/store/daily-prices",
            """{"clientRequestId":"${java.util.UUID.randomUUID()}","purchasePrice":"100","deliveryPrice":"120","retailPrice":"130"}""", token)
        // sessions maps a token to its session, whose storeId picks this owner's running process
        // out of the shared processes table.
        val process = stub.table("processes").values.last { it["status"] == "RUNNING" && it["storeId"] == stub.sessions.getValue(token).storeId }
        val run = startPurchaseRun(token, process["processKey"] as String)
        // Read afresh before each write below, because each write is sent with the task's current
        // version as expectedVersion.
        fun version() = stub.table("tasks").values.single { it["taskKey"] == run }["version"]
        // Creates a PURCHASE customer paid by WeChat and returns its id. The payee is the name's
        // first character plus 老板, so 孙家蛋场 gives 孙老板. The payment information carries the owner's
        // phone; c11 reads both of these back.
        fun supplier(name: String) = id(api("POST", "/api/v1/store/customers", """{"customerType":"PURCHASE","name":"$name",
            "initialProfile":{"paymentMethods":[{"method":"WECHAT","payeeName":"${name.take(1)}老板","paymentInformation":"微信号 egg-$phone"}]}}""", token), "id")
        // First release: 3 empty boxes go to the prepaid supplier, with a cash prepayment of 100
        // that the store pays. This becomes the 预付 card.
        api("POST", "/api/v1/store/tasks/$run/purchase-empty-box-releases",
            """{"clientRequestId":"${java.util.UUID.randomUUID()}","customerId":"${supplier(prepaid)}","emptyBoxes":3,"expectedVersion":${version()},
               "prepaymentAmount":"100","prepaymentMethod":"CASH","prepaymentPayer":"STORE"}""", token)
        // Second release, to the received supplier with no prepayment; its id is kept for the
        // receipt path.
        val release = id(api("POST", "/api/v1/store/tasks/$run/purchase-empty-box-releases",
            """{"clientRequestId":"${java.util.UUID.randomUUID()}","customerId":"${supplier(received)}","emptyBoxes":3,"expectedVersion":${version()}}""", token), "id")
        // Receipt: 3 boxes at 100 give 300, paid by the store through WeChat. Together with the
        // prepayment, this makes two payables totalling 400, as c4 checks.
        api("POST", "/api/v1/store/tasks/$run/purchase-empty-box-releases/$release/receipts",
            """{"clientRequestId":"${java.util.UUID.randomUUID()}","receivedBoxes":3,"returnedEmptyBoxes":0,"expectedUnitPrice":"100",
               "paymentAmount":"300","paymentMethod":"WECHAT","paymentPayer":"STORE","expectedVersion":${version()}}""", token)
        return token
    }

    /**
     * An owner with a ready store, a delivery customer [customer] and an employee 小刘 on [employeePhone], made at the
     * stand-in; returns the employee's token, with the store active.
     */
    private fun AppDriver.ownerWithEmployee(phone: String, employeePhone: String, customer: String): String {
        val token = ownerWithCustomer(phone, customer)
        // Adds 小刘 to the owner's store by phone. The account for that phone is registered only
        // afterwards, by registerOwner.
        api("POST", "/api/v1/store/employees", """{"name":"小刘","phone":"$employeePhone"}""", token)
        val employee = registerOwner(employeePhone)
        // Points the employee's session at the owner's store, so the employee's later api calls
        // act on it.
        api("PUT", "/api/v1/session/active-store", """{"storeId":"${stub.sessions.getValue(token).storeId}"}""", employee)
        return employee
    }

    /** The owner of [ownerWithPayables] on the Store tab with the pending payables open. */
    private fun AppDriver.openPayables(phone: String) {
        ownerWithPayables(phone)
        login(phone)
        // Opens the pending payables; the list counts as loaded once the received supplier's name
        // shows.
        click("待付款")
        check(waitFor("孙家蛋场")) { texts() }
    }

    @Test fun c1_retailSale() {
        val app = AppDriver()
        // Phone numbers differ in every test, so each test gets its own owner and store in the
        // shared stub.
        app.openForBusiness("13300000001")
        app.click("零售")
        app.click("5")                     // 5 kg on the sheet's keypad, at ¥12 / kg
        // Before any box is opened, the loose stock is short of the 5 kg asked for.
        assertTrue(app.shows("散货不足 5 kg"))
        app.click("拆箱补货")               // one box opened for the loose stock
        // 5 kg × ¥12 gives the ¥60.00 shown on the confirm button.
        app.clickStarting("确认零售 · ¥60.00")
        // Opening one box for loose stock leaves 99 boxes; c2's 97 after shipping 3 points to the
        // same starting 100.
        assertTrue(app.waitFor("99 箱"))
        // There is exactly one RETAIL entry. It records the box that was opened, and cash as its
        // method even though no method was picked.
        val sale = app.stub.table("entries").values.single { it["category"] == "RETAIL" }
        assertEquals("60.00", sale["amount"])
        assertEquals("CASH", sale["paymentMethod"])
        assertEquals(1L, (sale["boxes"] as Number).toLong())
    }

    @Test fun c2_shipToCustomer() {
        val app = AppDriver()
        val token = app.ownerWithCustomer("13300000002", "王记饭店")
        app.openForBusiness("13300000002", token)
        app.click("出货")
        app.click("选择")                                  // the one matching customer
        app.type("输入送货箱数", "3")
        app.type("输入回收空箱数", "2")
        // 3 boxes at the delivery price of 170 is 510, so the customer pays in full.
        app.type("输入实收金额", "510")
        app.click("下一步")
        assertTrue(app.shows("少回 1 个"))                 // the empty-box difference goes on the ledger
        app.click("确定出货")
        // 97 = 100 − 3 boxes shipped.
        assertTrue(app.waitFor("97 箱"))
        val shipment = app.stub.table("shipments").values.single { it["customerId"] == app.customerId("王记饭店") }
        // The stub stores counts as longs and amounts with two decimals, so the 510 typed comes
        // back as 510.00.
        assertEquals(listOf<Any?>(3L, 2L, "510.00"), listOf(shipment["deliveredBoxes"], shipment["returnedEmptyBoxes"], shipment["receivableAmount"]))
    }

    /** C2 whose answer is lost: the sheet waits for the shipment's verification, and a tap on the dimmed area keeps it. */
    @Test fun c2_shipmentRecoveryKeepsSheet() {
        val app = AppDriver()
        val token = app.ownerWithCustomer("13300000102", "钱记饭店")
        app.openForBusiness("13300000102", token)
        app.click("出货")
        app.click("选择")
        app.type("输入送货箱数", "1")
        app.type("输入回收空箱数", "1")
        app.type("输入实收金额", "170")
        // dropAnswers is set on the shared stub only around the tap. finally clears it even if the
        // click or settle throws, so later tests get their answers.
        app.stub.dropAnswers = true
        try {
            app.click("确定出货")
            // Settles until the notice asking to verify the shipment shows.
            app.settle { app.shows("核实出货结果") }
        } finally {
            app.stub.dropAnswers = false
        }
        assertTrue(app.texts().toString(), app.shows("核实出货结果"))
        // The scrim is the first child of the first view under android.R.id.content. Pressing its
        // first child taps the dimmed area outside the sheet.
        val scrim = (app.views().first { it.id == android.R.id.content } as android.view.ViewGroup).getChildAt(0) as android.view.ViewGroup
        app.press(scrim.getChildAt(0))
        app.settle { false }
        // The verification notice still shows after the tap, so the tap did not close the sheet.
        assertTrue(app.texts().toString(), app.shows("核实出货结果"))
    }

    @Test fun c12_pendingCollections() {
        val app = AppDriver()
        // ownerWithCollection ships the default 2 boxes unpaid: 2 × 170 = 340.
        app.ownerWithCollection("13300000012", "李记超市")
        app.login("13300000012")
        // 待处理 1 项 is the single pending collection, counted on the Store tab.
        assertTrue(app.waitFor("待处理 1 项"))
        app.click("待收款")
        assertTrue(app.waitFor("李记超市") && app.shows("340.00 元") && app.shows("箱数 2 · 回空箱 2"))
        // Only opening the list leaves the collection PENDING.
        assertEquals("PENDING", app.collectionOf("李记超市")["status"])
    }

    @Test fun c13_confirmCollection() {
        val app = AppDriver()
        app.ownerWithCollection("13300000013", "赵记酒楼")
        app.login("13300000013")
        app.click("待收款")
        app.click("确认收款")
        // The sheet names the customer and the 340 it owes.
        assertTrue(app.shows("赵记酒楼 · 本次店铺应收 ¥340"))
        // Choosing 现金 (cash) settles the collection; 当前待办 0 项 then shows that nothing is left
        // pending.
        app.click("现金")
        assertTrue(app.waitFor("当前待办 0 项"))
        val collection = app.collectionOf("赵记酒楼")
        assertEquals("CASH", collection["methodType"])
        // Any status other than PENDING passes.
        assertTrue(collection["status"] != "PENDING")
    }

    @Test fun c14_returnRefund() {
        val app = AppDriver()
        app.ownerWithCollection("13300000014", "孙记餐馆")
        app.login("13300000014")
        app.click("待收款")
        app.click("退货退款")
        app.type("请输入退货重量（kg）", "2")
        // A deduction of 20 on the 340 collection leaves 320.
        app.type("请输入扣款金额", "20")
        app.click("提交")
        assertEquals("320.00", app.collectionOf("孙记餐馆")["amount"])
        assertTrue(app.anyDialogShows("320.00 元"))        // the collection list, under the closed form, shows the new amount
    }

    /** The deposit sheet refuses an empty amount, then adds one to the collection. */
    @Test fun c15_addDeposit() {
        val app = AppDriver()
        app.ownerWithCollection("13300000015", "周记面馆")
        app.login("13300000015")
        app.click("待收款")
        app.click("收押金")
        // Saving with the amount still empty brings up the two-decimals error instead of saving.
        app.click("保存")
        assertTrue(app.shows("请输入正确的押金金额，最多两位小数"))
        app.type("请输入押金金额", "50")
        app.click("保存")
        // The 50 typed is stored as 50.00 on the collection.
        assertEquals("50.00", app.collectionOf("周记面馆")["depositAmount"])
        // The collection list under the sheet still counts the one pending collection.
        assertTrue(app.anyDialogShows("共 1 笔待收款"))
    }

    @Test fun c16_collectionToLedger() {
        val app = AppDriver()
        app.ownerWithCollection("13300000016", "吴记早点")
        app.login("13300000016")
        app.click("待收款")
        app.click("记入欠账")
        // The confirmation shows the whole 340 going to the ledger.
        assertTrue(app.shows("确定将 吴记早点 的 340 元记入欠账？"))
        app.click("确定")
        assertTrue(app.waitFor("当前待办 0 项"))
        // Moving to the ledger sets the collection's status to LEDGER, not to a paid state.
        assertEquals("LEDGER", app.collectionOf("吴记早点")["status"])
    }

    @Test fun c3_temporaryBalance() {
        val app = AppDriver()
        app.openForBusiness("13300000003")
        app.click("收支")
        app.click("支出")
        app.type("请输入用途", "买袋子")
        app.type("请输入金额", "30")
        app.click("保存")
        assertTrue(app.waitFor("收支"))
        val expense = app.stub.table("temporaryBalances").values.single()
        assertEquals("EXPENSE" to "30.00", expense["type"] to expense["amount"])
        // Cash after the expense is 970, so the store held 1000 before: 1000 − 30.
        assertEquals("970.00", expense["cashBalanceAfter"])
        app.click("店铺余额")
        // 店铺余额 lists the expense by its purpose.
        assertTrue(app.waitFor("支出 · 买袋子"))
    }

    /** The balance sheet refuses an empty amount and an expense above the store's cash, and sends nothing. */
    @Test fun c3_balanceRefusesEmptyAndExcessAmounts() {
        val app = AppDriver()
        app.openForBusiness("13300000004")
        app.click("收支")
        app.click("支出")
        app.type("请输入用途", "买袋子")
        app.click("保存")
        // An empty amount is refused with the field's own error.
        assertEquals("请输入大于 0 的金额，最多两位小数", app.errorOf("请输入金额"))
        app.type("请输入金额", "1000.01")
        app.click("保存")
        // 1000.01 is one cent above the store's 1000 in cash, the smallest excess at two decimals.
        assertEquals("支出不能超过店铺现金 1000 元", app.errorOf("请输入金额"))
        // No row was stored for the refused expense.
        assertTrue(app.stub.table("temporaryBalances").values.none { it["purpose"] == "买袋子" && it["amount"] == "1000.01" })
    }

    @Test fun c4_pendingPayables() {
        val app = AppDriver()
        app.openPayables("13390000004")
        // 400.00 = 300 for the receipt + 100 prepaid, across 2 payables.
        assertTrue(app.shows("400.00 元") && app.shows("共 2 笔待付款"))
        assertTrue(app.shows("收货付款") && app.shows("¥300") && app.shows("钱家蛋场") && app.shows("本次预付") && app.shows("¥100"))
        // The latest session is the one created by the UI login in openPayables.
        val storeId = app.stub.sessions.values.last().storeId
        // Each card's time is the stand-in's stored one, shown as month-day hour:minute (as the collection cards show theirs).
        val prepaid = app.stub.table("releases").values.single { it["customerId"] == app.customerId("钱家蛋场") }
        // Formats the release's ISO createdAt in the JVM's default time zone as MM-dd HH:mm, the
        // form the card must show after 申请人 / 时间.
        val time = java.text.SimpleDateFormat("MM-dd HH:mm", java.util.Locale.CHINA).format(java.util.Date.from(java.time.Instant.parse(prepaid["createdAt"] as String)))
        assertTrue(app.texts().toString(), app.texts().any { it.startsWith("申请人 / 时间") && it.endsWith(" / $time") })
        // No shown text may contain a raw ISO timestamp with the year, month, day and T separator.
        assertTrue(app.texts().toString(), app.texts().none { Regex("\\d{4}-\\d\\d-\\d\\dT").containsMatchIn(it) })
        // Opening the list pays nothing, so the receipt stays PENDING.
        assertEquals("PENDING", app.stub.table("purchaseReceipts").values.single { it["storeId"] == storeId }["paymentStatus"])
        assertEquals(app.stub.sessions.values.last().userId, app.stub.table("paymentLocks")[storeId]!!["userId"])   // the window holds the payment lock
    }

    @Test fun c5_settlePayable() {
        val app = AppDriver()
        app.openPayables("13390000005")
        // 确认预付 settles the cash prepayment of 100.
        app.click("确认预付")
        assertTrue(app.anyDialogShows("确认已通过现金付款 100 元？"))
        app.click("确定")
        // One payable is left, and 钱家蛋场's card is gone.
        assertTrue(app.anyDialogShows("共 1 笔待付款") && !app.anyDialogShows("钱家蛋场"))
        val release = app.stub.table("releases").values.single { it["customerId"] == app.customerId("钱家蛋场") }
        assertEquals("SUCCEEDED", release["prepaymentStatus"])
        // Cash falls from 1000 to 900 by the 100 paid.
        assertEquals("900.00", app.stub.table("inventories").values.last { it["storeId"] == release["storeId"] }["cashBalance"])
    }

    /** A payable above the store's balance of its method is refused before anything is paid. */
    @Test fun c5_settleBeyondBalanceIsRefused() {
        val app = AppDriver()
        app.openPayables("13390000015")
        // 确认收货 tries to pay the 300 receipt by WeChat, whose balance is 0.
        app.click("确认收货")
        assertTrue(app.anyDialogShows("微信余额不足，请先补充余额"))
        app.click("确定")
        // After the notice, both payables are still listed.
        assertTrue(app.anyDialogShows("共 2 笔待付款"))
        assertEquals("PENDING", app.stub.table("purchaseReceipts").values.single { it["customerId"] == app.customerId("孙家蛋场") }["paymentStatus"])
    }

    @Test fun c6_changePayableAmount() {
        val app = AppDriver()
        app.openPayables("13390000006")
        // Index 0 is the receipt card's more-options button; index 1 belongs to the prepaid card,
        // as c9 uses.
        app.clickNth("更多选项", 0)
        app.click("修改付款金额")
        assertTrue(app.shows("收货 3 箱，单价 100.00 元，应付 300.00 元"))
        // The first EditText on screen is the amount field of the change form.
        app.views().filterIsInstance<android.widget.EditText>().first().setText("280")
        app.click("确定")
        // Paying 280 on 300 leaves 20 underpaid.
        assertTrue(app.anyDialogShows("¥280") && app.anyDialogShows("少付") && app.anyDialogShows("¥20"))
        val receipt = app.stub.table("purchaseReceipts").values.single { it["customerId"] == app.customerId("孙家蛋场") }
        // The 20 short is stored as the difference and handled through the ledger.
        assertEquals(listOf<Any?>("280.00", "20.00", "LEDGER"), listOf(receipt["paymentAmount"], receipt["amountDifference"], receipt["amountHandling"]))
    }

    @Test fun c8_payableToLedger() {
        val app = AppDriver()
        app.openPayables("13390000008")
        app.clickNth("更多选项", 0)
        // 记账 sends the whole 300 of the receipt to the ledger.
        app.click("记账")
        assertTrue(app.anyDialogShows("确定将 300.00 元记入欠账吗？"))
        app.click("确定")
        assertTrue(app.anyDialogShows("共 1 笔待付款") && !app.anyDialogShows("孙家蛋场"))
        val receipt = app.stub.table("purchaseReceipts").values.single { it["customerId"] == app.customerId("孙家蛋场") }
        assertEquals("LEDGER" to "300.00", receipt["paymentStatus"] to receipt["paymentLedgerAmount"])
    }

    @Test fun c9_cancelPrepayment() {
        val app = AppDriver()
        app.openPayables("13390000009")
        // Index 1 is the prepaid card's more-options button.
        app.clickNth("更多选项", 1)
        app.click("取消付款")
        assertTrue(app.anyDialogShows("确定取消钱家蛋场的付款 100.00 元吗？"))
        app.click("确定")
        assertTrue(app.anyDialogShows("共 1 笔待付款") && !app.anyDialogShows("钱家蛋场"))
        // A cancelled prepayment is stored as FAILED.
        assertEquals("FAILED", app.stub.table("releases").values.single { it["customerId"] == app.customerId("钱家蛋场") }["prepaymentStatus"])
    }

    @Test fun c10_returnReceiptForChange() {
        val app = AppDriver()
        app.openPayables("13390000010")
        app.clickNth("更多选项", 0)
        app.click("返回修改")
        assertTrue(app.shows("退回给进货员修改，重新提交后再付款。"))
        app.type("请填写退回原因", "箱数点错了")
        app.click("确认退回")
        val receipt = app.stub.table("purchaseReceipts").values.single { it["customerId"] == app.customerId("孙家蛋场") }
        // The receipt is flagged for the buyer to redo, with the typed reason stored beside the
        // flag.
        assertEquals(true to "箱数点错了", receipt["returnedForModification"] to receipt["returnReason"])
        assertTrue(app.anyDialogShows("待付款"))
    }

    @Test fun c11_payeeInformation() {
        val app = AppDriver()
        app.openPayables("13390000011")
        app.clickNth("更多选项", 0)
        app.click("查看收款信息")
        // The payee details come from ownerWithPayables: the WeChat id built from the owner's
        // phone, and 孙老板.
        assertTrue(app.anyDialogShows("微信号 egg-13390000011") && app.anyDialogShows("孙老板"))
        // Viewing the payee details is recorded on the receipt itself.
        assertEquals(true, app.stub.table("purchaseReceipts").values.single { it["customerId"] == app.customerId("孙家蛋场") }["informationViewed"])
    }

    @Test fun c18_acceptCashHandover() {
        val app = AppDriver()
        val employee = app.ownerWithEmployee("13390000018", "13390000118", "郑记饭店")
        // The customer row supplies the id, storeId and balanceVersion that the employee's receipt
        // sends as its expectations.
        val customer = app.stub.table("customers").getValue(app.customerId("郑记饭店"))
        app.api("POST", "/api/v1/store/customers/${customer["id"]}/employee-receipts",     // 小刘 takes 50 in cash from the customer
            """{"clientRequestId":"${java.util.UUID.randomUUID()}","expectedStoreId":"${customer["storeId"]}","expectedAccountId":"${app.stub.sessions.getValue(employee).userId}",
               "expectedBalanceVersion":${customer["balanceVersion"]},"receivedAmount":"50","paymentMethod":"CASH","differenceHandling":"LEDGER"}""", employee)
        app.login("13390000018")
        app.click("员工交接")
        // The handover lists 50 as due from 小刘.
        assertTrue(app.shows("合计待交") && app.shows("¥50.00") && app.shows("小刘"))
        app.click("接收款项")
        assertTrue(app.shows("请核实款项已交到店铺，确认后按收款渠道入账。"))
        app.click("确认接收")
        val receipt = app.stub.table("receipts").values.single { it["storeId"] == customer["storeId"] }
        assertEquals("ACCEPTED", receipt["handoverStatus"])
        // 1000 + the 50 handed over gives 1050 in cash once accepted.
        assertEquals("1050.00", app.stub.table("inventories").values.last { it["storeId"] == customer["storeId"] }["cashBalance"])
    }

    @Test fun c18_handoverListsReceiptWhosePartsAreWrittenWithoutCents() {
        val app = AppDriver()
        val employee = app.ownerWithEmployee("13390000019", "13390000119", "郑记饭店")
        val customer = app.stub.table("customers").getValue(app.customerId("郑记饭店"))
        app.api("POST", "/api/v1/store/customers/${customer["id"]}/employee-receipts",     // 小刘 takes 50 in cash, in two parts written "20" and "30"
            """{"clientRequestId":"${java.util.UUID.randomUUID()}","expectedStoreId":"${customer["storeId"]}","expectedAccountId":"${app.stub.sessions.getValue(employee).userId}",
               "expectedBalanceVersion":${customer["balanceVersion"]},"receivedAmount":"50","paymentMethod":"CASH","differenceHandling":"LEDGER",
               "parts":[{"methodType":"CASH","amount":"20"},{"methodType":"CASH","amount":"30"}]}""", employee)
        app.login("13390000019")
        app.click("员工交接")
        // Parts written as 20 and 30 add up to 50, listed as ¥50.00 just like a single amount.
        assertTrue(app.shows("合计待交") && app.shows("¥50.00") && app.shows("小刘"))
    }

    @Test fun c17_reviewProfileChange() {
        val app = AppDriver()
        val employee = app.ownerWithEmployee("13390000017", "13390000117", "冯记饭店")
        app.api("POST", "/api/v1/store/customers/${app.customerId("冯记饭店")}/changes",        // 小刘 asks to set the contact
            """{"clientRequestId":"${java.util.UUID.randomUUID()}","commands":[{"operation":"PROFILE","payload":{"contactName":"冯老板"}}]}""", employee)
        app.login("13390000017")
        app.click("客户资料变更")
        // The change names its requester and shows the contact field with its new value.
        assertTrue(app.shows("小刘 于") && app.shows("联系人") && app.shows("冯老板"))
        app.click("通过")
        assertTrue(app.waitFor("暂无资料变动"))
        val change = app.stub.table("profileChanges").values.single { it["customerId"] == app.customerId("冯记饭店") }
        assertEquals("APPROVED", change["status"])
        // Approving writes the requested contact onto the customer row.
        assertEquals("冯老板", app.stub.table("customers").getValue(app.customerId("冯记饭店"))["contactName"])
    }

    /** H11's branch: a collection whose amount was changed (here by a return) is previewed, editable, before it is copied. */
    @Test fun h11_changedCollectionIsPreviewedBeforeCopy() {
        val app = AppDriver()
        app.ownerWithCollection("13390001021", "陈记饭店")
        app.login("13390001021")
        app.click("待收款")
        app.click("退货退款")
        app.type("请输入退货重量（kg）", "2")
        app.type("请输入扣款金额", "20")
        app.click("提交")
        // Waits until the collection sheet under the closed return form shows 320.
        app.settle { app.anyDialogShows("320.00 元") }
        // Takes the last TextView with exactly that text across every showing dialog, in dialog
        // order.
        fun dialogView(text: String) = org.robolectric.shadows.ShadowDialog.getShownDialogs().filter { it.isShowing }
            .flatMap { app.all(it.window!!.decorView) }.filterIsInstance<android.widget.TextView>().last { it.text.toString() == text }
        app.press(dialogView("复制"))                        // on the collection sheet, under the closed return form
        app.settle { app.anyDialogShows("收款信息预览") }
        // The preview's editable text is the last EditText in the showing dialogs.
        val preview = org.robolectric.shadows.ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { app.all(it.window!!.decorView) }
            .filterIsInstance<android.widget.EditText>().last()
        // The preview is built from the changed amount: 2 boxes × 170, less the 20 deduction,
        // gives 320.
        assertTrue(preview.text.toString(), preview.text.startsWith("客户: 陈记饭店\n今日送货2x 170\n回空箱数：2\n今日合计金额：320"))
        // A line added in the preview must reach the clipboard too.
        preview.setText(preview.text.toString() + "\n请核对")
        app.press(dialogView("继续复制"))
        // The copy ends with a toast; settle waits until any toast text exists.
        app.settle { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null }
        val copied = app.current.getSystemService(android.content.ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(copied, copied.contains("今日合计金额：320") && copied.endsWith("请核对"))
        // Copying leaves the stored amount at 320.
        assertEquals("320.00", app.collectionOf("陈记饭店")["amount"])
    }
}
