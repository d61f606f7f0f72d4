/*
 * Drives the store-management screens end to end under Robolectric through AppDriver, against the
 * stub it starts, and checks both the text on screen and the rows the stub's tables recorded. Most
 * tests enter through admin, which stores the owner's phone in the lateinit field. userId and
 * storeId use that field to find this owner's user and store rows among everything earlier tests
 * left in the shared stub. Tests that first build their data through api calls set phone
 * themselves before storeWithPendingShipment or openStore. Table rows are maps of field names to
 * values, so amounts are compared as the strings the stub keeps.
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

/** Area H: the store's settings, inventory and money, reached from the 管理 tab, each from SplashActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StoreSettingsJobsTest {
    companion object {
        @BeforeClass @JvmStatic
        fun up() {
            AppDriver.startStub()
            AppDriver.stub.storage.trustByDefault()      // before the app builds its clients: QR images come over HTTPS
        }
    }

    /** An owner in the main shell on the 管理 tab. */
    private fun AppDriver.admin(phone: String) {
        // The parameter shadows the field, so the field is reached through the qualified receiver;
        // it must be set before userId or storeId are called.
        this@StoreSettingsJobsTest.phone = phone
        ownerInMainShell(phone)
        click("管理")
    }

    /**
     * JUnit builds a fresh instance per test, so every test starts with this unset and reading it
     * before admin or a direct assignment throws.
     */
    private lateinit var phone: String

    /** The stand-in's id of this test's owner. */
    private fun AppDriver.userId(): String = stub.table("users").entries.first { it.value["phone"].toString().endsWith(phone) }.key

    /** The stand-in's id of this test's store. */
    private fun AppDriver.storeId(): String = stub.table("stores").entries.first { it.value["ownerUserId"] == userId() }.key


    @Test fun h1_todayPrice() {
        val app = AppDriver()
        app.admin("13300001001")
        app.click("今日价格")
        app.type("请输入进货价", "150")
        app.type("请输入送货价", "170.5")
        app.type("请输入零售价", "12")
        app.click("保存")
        // single fails if this owner saved no price row or more than one. The row keeps two
        // decimals: 150 becomes 150.00, 170.5 becomes 170.50 and 12 becomes 12.00.
        val price = app.stub.table("prices").values.single { it["setByUserId"] == app.userId() }
        assertEquals(listOf("150.00", "170.50", "12.00"), listOf(price["purchasePrice"], price["deliveryPrice"], price["retailPrice"]))
        app.click("今日价格")                  // opens again with the saved prices
        assertTrue(app.shows("170.5"))
    }

    /** Basic settings refuse a zero box weight, then keep a valid one. */
    @Test fun h2_basicSettings() {
        val app = AppDriver()
        app.admin("13300001002")
        app.click("基础设置")
        app.type("请输入每箱重量", "0")
        app.click("保存")
        // The zero is refused with the range message. The later single lookup then finds exactly
        // one settings row updated by this owner, the one holding the valid weight.
        assertTrue(app.shows("请输入大于0的重量，最多4位整数、2位小数"))
        app.type("请输入每箱重量", "16.5")
        app.click("保存")
        // Unlike the prices, the weight is kept as typed, 16.5 without padding.
        assertEquals("16.5", app.stub.table("basicSettings").values.single { it["updatedByUserId"] == app.userId() }["boxWeightKg"])
        app.click("基础设置")
        assertTrue(app.shows("16.5"))
    }

    /**
     * The shell's store starts this test with 100 boxes, so counting 98 is a stocktake change of
     * −2 that needs a second 保存盘点 to confirm.
     */
    @Test fun h4_stocktakeAndHistory() {
        val app = AppDriver()
        app.admin("13300001004")
        app.click("店铺库存")
        app.click("修改盘点")
        app.type("请输入当前货箱数", "98")
        app.type("选填", "月底盘点")
        app.click("保存盘点")
        assertTrue(app.shows("100 / 98 箱"))   // the difference to the last stocktake, to confirm
        // This second press confirms the difference shown above; only then is the stocktake saved.
        app.click("保存盘点")
        assertTrue(app.waitFor("98 箱"))
        // last rather than single, because an earlier inventory row for this owner already exists;
        // the history below counts both as 共 2 条.
        val latest = app.stub.table("inventories").values.last { it["recordedByUserId"] == app.userId() }
        // currentBoxes is read as Number and widened, so it matches 98L whatever numeric type the
        // table holds.
        assertEquals(98L to "月底盘点", (latest["currentBoxes"] as Number).toLong() to latest["remark"])
        app.click("盘点记录")
        assertTrue(app.shows("共 2 条") && app.shows("备注：月底盘点"))
    }

    @Test fun c19_storeData() {
        val app = AppDriver()
        app.admin("13300001019")
        app.click("店铺数据")
        assertTrue(app.waitFor("实时数据"))
        // The expected cash text is built from the newest inventory row, so the check holds
        // whatever balance the shell set up; 100 箱 is that row's box count.
        val funds = app.stub.table("inventories").values.last { it["recordedByUserId"] == app.userId() }
        assertTrue(app.shows("¥${funds["cashBalance"]}") && app.shows("100 箱"))
    }

    /**
     * Registering 2 broken boxes lowers the store's 100 boxes to 98, and the confirm dialog states
     * the drop before anything is written.
     */
    @Test fun h5_operatingLoss() {
        val app = AppDriver()
        app.admin("13300001005")
        app.click("经营损耗")
        app.follow()                                      // StoreOperatingLossActivity
        app.click("整箱折损")
        app.type("请输入", "2")
        app.click("确认登记")
        assertTrue(app.shows("登记后，店铺整箱将减少 2 箱"))
        app.click("确定")
        assertTrue(app.waitFor("当前店铺整箱    98 箱"))
        val loss = app.stub.table("operatingLosses").values.single { it["storeId"] == app.storeId() }
        // quantity goes through toString so the check does not depend on whether the row keeps a
        // number or a string.
        assertEquals(listOf<Any?>("BOXES", "2", "BROKEN"), listOf(loss["type"], loss["quantity"].toString(), loss["reason"]))
    }

    /**
     * Moves 100 from the cash balance to the WeChat balance after a confirm dialog; the page then
     * finishes with RESULT_OK.
     */
    @Test fun h7_fundTransfer() {
        val app = AppDriver()
        app.admin("13300001007")
        app.click("资金转账")
        app.follow()                                      // StoreFundTransferActivity
        app.type("请输入金额", "100")
        app.click("确认转账")
        assertTrue(app.shows("确定将 100 元从现金余额转入微信余额？"))
        app.click("确定")
        val transfer = app.stub.table("fundTransfers").values.single { it["storeId"] == app.storeId() }
        assertEquals(listOf<Any?>("CASH", "WECHAT", "100.00"), listOf(transfer["from"], transfer["to"], transfer["amount"]))
        // Waits until the activity is finishing, since its result code is only final once it has
        // finished.
        app.settle { app.current.isFinishing }
        assertEquals(android.app.Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(app.current).resultCode)  // 4103's success tip
    }

    @Test fun h8_textPaymentMethod() {
        val app = AppDriver()
        app.admin("13300001008")
        app.click("收款管理")
        app.click("+ 添加收款信息")
        app.type("如银行转账", "银行转账")
        app.type("如银行卡号、开户行、收款人", "工商银行 6222 0000 1111")
        app.click("保存")
        assertTrue(app.waitFor("工商银行 6222 0000 1111") && app.shows("已启用"))
        @Suppress("UNCHECKED_CAST")
        val methods = app.stub.table("paymentConfigurations")[app.storeId()]!!["methods"] as List<Map<String, Any?>>
        // A text method is saved with type TEXT, the name typed into the first field and enabled
        // set to true.
        assertTrue(methods.any { it["type"] == "TEXT" && it["name"] == "银行转账" && it["enabled"] == true })
    }

    /** H8's QR branch: one upload on the 微信 card saves WeChat as an enabled method, which a pending collection then offers. */
    @Test fun h8_uploadedQrEnablesMethod() {
        val app = AppDriver()
        // Set directly because storeWithPendingShipment and userId read the field, and admin is
        // not used here.
        phone = "13390001018"
        app.storeWithPendingShipment()
        app.login(phone)
        app.click("管理")
        app.click("收款管理")
        // The card is found by its tag; single fails if the tag is missing or repeated.
        val wechatCard = app.views().single { it.tag == "payment_qr_card:微信" }
        // The button is searched only inside the WeChat card, since other cards can carry the same
        // 上传收款码 label.
        app.press(app.all(wechatCard).filterIsInstance<android.widget.TextView>().first { it.text.toString() == "上传收款码" })
        // Waits for the picker's album option before an image is chosen.
        app.settle { app.shows("从相册选择") }
        app.pickImage("wechat-qr")
        // methods() yields null while the store has no payment configuration. The next settle
        // polls it until a WECHAT method appears, because the upload and save finish after
        // pickImage returns.
        @Suppress("UNCHECKED_CAST")
        fun methods() = app.stub.table("paymentConfigurations")[app.storeId()]?.get("methods") as List<Map<String, Any?>>?
        app.settle(20) { methods()?.any { it["type"] == "WECHAT" } == true }
        val wechat = methods()!!.single { it["type"] == "WECHAT" }
        assertEquals(true, wechat["enabled"])
        // The file row named by the method's qrFileKey has reached ACTIVE.
        assertEquals("ACTIVE", app.stub.table("files")[wechat["qrFileKey"]]!!["status"])
        // Back from the payment page to the shell, then on to the store's pending collections.
        app.current.onBackPressed()
        app.settle { app.shows("店铺") }
        app.click("店铺")
        app.click("待收款")
        app.click("收款方式")
        // Waits until the collection method dialog lists cash, so the WeChat check below runs on a
        // filled dialog.
        app.settle { app.dialogTexts().contains("现金") }
        // On failure the message shows every text in the dialog.
        assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains("微信"))
    }

    @Test fun h10_informationTemplates() {
        val app = AppDriver()
        app.admin("13300001010")
        app.click("信息模板")
        app.follow()                                      // InformationTemplatesActivity
        // Writes straight into the first EditText, which holds the pending-collection template.
        app.views().filterIsInstance<android.widget.EditText>().first().setText("客户：{客户名称} 欠款 {总共欠款(含本次)}")
        app.click("保存")
        // The template is stored verbatim, placeholders included, in the store's row under
        // pendingCollection.
        assertEquals("客户：{客户名称} 欠款 {总共欠款(含本次)}", app.stub.table("informationTemplates")[app.storeId()]!!["pendingCollection"])
        assertTrue(app.shows("客户：示例客户 欠款 240.00"))   // the preview follows the saved template
    }

    @Test fun h3_quickInventoryForNewStore() {
        val app = AppDriver()
        phone = "13300001003"
        // ready = false leaves the store's setup unfinished, so after login the 店铺库存 entry belongs
        // to the new-store setup steps.
        app.openStore(app.registerOwner(phone), "二号蛋铺", phone, ready = false)
        app.login(phone)
        app.click("店铺库存")                              // the new-store setup step
        // Fills every balance field. The box count is 80, the empty boxes 10 and the cash 500, and
        // the other fields are 0.
        for ((hint, value) in listOf("请输入当前货箱数" to "80", "请输入散货重量" to "0", "请输入当前空箱数" to "10",
            "请输入现金余额" to "500", "请输入微信余额" to "0", "请输入支付宝余额" to "0", "请输入其他余额" to "0")) app.type(hint, value)
        app.click("保存")
        app.click("刷新")                                  // the page's own read waits for a visible window
        // On failure the message shows every text on screen.
        assertTrue(app.texts().toString(), app.waitFor("80 箱") && app.shows("已全部完成"))
        val first = app.stub.table("inventories").values.single { it["recordedByUserId"] == app.userId() }
        // Box counts are stored as Long and cash with two decimals, 500 becoming 500.00; single
        // proves only one inventory row exists for this new owner.
        assertEquals(listOf<Any?>(80L, 10L, "500.00"), listOf(first["currentBoxes"], first["currentEmptyBoxes"], first["cashBalance"]))
    }

    /**
     * Registers a loss of 2 boxes and then reverses it with a reason; a reversal without a reason
     * is refused first.
     */
    @Test fun h6_reverseLoss() {
        val app = AppDriver()
        app.admin("13300001006")
        app.click("经营损耗")
        app.follow()
        app.click("整箱折损")
        app.type("请输入", "2")
        app.click("确认登记")
        app.click("确定")
        app.click("记录")
        app.click("撤销登记")
        app.click("确认撤销")                              // no reason: refused, the prompt stays
        // The refusal shows up as the error on the one EditText in the prompt.
        assertEquals("请填写1～160字撤销原因", app.views().filterIsInstance<android.widget.EditText>().single().error?.toString())
        app.type("请填写撤销原因（必填）", "点错了")
        app.click("确认撤销")
        // The reversal restores the count, shown as 98 → 100 箱.
        assertTrue(app.waitFor("已撤销") && app.shows("98 → 100 箱"))
        val losses = app.stub.table("operatingLosses").values.filter { it["storeId"] == app.storeId() }
        // The reversal is a second loss row. The original row's reversedBy holds its id, and the
        // check relies on the rows keeping their insertion order.
        assertEquals(losses.last()["id"], losses.first()["reversedBy"])
        // The reason is stored as the remark on the reversal row.
        assertEquals("点错了", losses.last()["remark"])
    }

    /** H11 from the store's pending collections: a shipment's collection copied, then shared, as the store's template text. */
    @Test fun h11_copyAndShareCollectionInformation() {
        val app = AppDriver()
        phone = "13390001011"
        val customer = app.storeWithPendingShipment()
        app.login(phone)
        app.click("待收款")
        app.click("复制")
        // The toast appears asynchronously, so this waits for any toast before checking its text.
        app.settle { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null }
        assertEquals("信息已复制", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        val copied = app.current.getSystemService(android.content.ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // 2 boxes at 170 give 340 for the day, and with nothing paid the total debt is also 340.
        // startsWith allows any further template lines.
        assertTrue(copied, copied.startsWith("客户: 陈记饭店\n今日送货2x 170\n回空箱数：2\n今日合计金额：340\n截止当前合计欠款：340"))
        app.click("分享")
        // peek only waits for the chooser to start; nextStartedActivity on the next line takes it.
        app.settle { org.robolectric.Shadows.shadowOf(app.current).peekNextStartedActivity() != null }
        val chooser = org.robolectric.Shadows.shadowOf(app.current).nextStartedActivity
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val shared = chooser.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        // The share intent wrapped in the chooser carries exactly the copied text.
        assertEquals(copied, shared.getStringExtra(android.content.Intent.EXTRA_TEXT))
        // Copying and sharing leave the collection PENDING.
        assertEquals("PENDING", app.stub.table("collections").values.single { it["customerId"] == customer }["status"])
    }

    /**
     * H9 from a pending collection's payment code: the store's WeChat QR (uploaded and saved as a payment method at the
     * stand-in, H8) opens in the preview and 保存 writes it to the gallery.
     */
    @Test fun h9_saveQrToGallery() {
        val app = AppDriver()
        phone = "13390001009"
        val token = app.registerOwner(phone)
        app.openStore(token, "一号蛋铺", phone)
        // Pulls a quoted string value out of a JSON answer by regex. It matches only non-empty
        // values without quotes inside, and !! fails if the field is absent.
        fun field(answer: String, name: String) = Regex("\"$name\":\"([^\"]+)\"").find(answer)!!.groupValues[1]
        // The logo PNG, read relative to the working directory, serves as the QR image bytes.
        val png = java.io.File("src/main/res/drawable-nodpi/app_logo.png").readBytes()
        // One random key ties together the upload authorization, the saved WECHAT method and the
        // shipment's paymentMethodKey.
        val method = java.util.UUID.randomUUID().toString()
        // The authorization answer supplies fileKey, uploadUrl, uploadToken and objectKey for the
        // upload that follows.
        val auth = app.api("POST", "/api/v1/store/payment-qr-files/upload-authorizations",
            """{"mimeType":"image/png","fileSize":${png.size},"channelType":"WECHAT","channelKey":"$method"}""", token)
        val fileKey = field(auth, "fileKey")
        // The multipart POST sends the token, object key, file key and image. Its answer provides
        // the hash the confirm call needs.
        val uploaded = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(field(auth, "uploadUrl")).post(
            okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM).addFormDataPart("token", field(auth, "uploadToken"))
                .addFormDataPart("key", field(auth, "objectKey")).addFormDataPart("x:fileKey", fileKey)
                .addFormDataPart("file", "qr.png", okhttp3.RequestBody.Companion.run { png.toRequestBody(okhttp3.MediaType.Companion.run { "image/png".toMediaType() }) })
                .build()).build()).execute().use { it.body!!.string() }
        // Confirms the upload with the same object key, size and type, plus the hash returned by
        // the upload.
        app.api("POST", "/api/v1/store/payment-qr-files/$fileKey/confirm",
            """{"objectKey":"${field(auth, "objectKey")}","hash":"${field(uploaded, "hash")}","fileSize":${png.size},"mimeType":"image/png"}""", token)
        // Saves a single enabled WECHAT method that points at the confirmed file, sent with
        // expectedVersion 0.
        app.api("PUT", "/api/v1/store/payment-methods",
            """{"expectedVersion":0,"methods":[{"key":"$method","type":"WECHAT","name":"微信收款码","enabled":true,"qrFileKey":"$fileKey"}]}""", token)
        val customer = field(app.api("POST", "/api/v1/store/customers", """{"customerType":"DELIVERY","name":"陈记饭店"}""", token), "id")
        app.api("POST", "/api/v1/store/daily-prices",
            """{"clientRequestId":"${java.util.UUID.randomUUID()}","purchasePrice":"150","deliveryPrice":"170","retailPrice":"12"}""", token)
        app.api("POST", "/api/v1/store/business-processes/start", """{"clientRequestId":"${java.util.UUID.randomUUID()}"}""", token)
        app.api("POST", "/api/v1/store/shipment-records",                  // C2: 2 boxes shipped, to be paid by the QR
            """{"clientRequestId":"${java.util.UUID.randomUUID()}","customerId":"$customer","deliveredBoxes":2,"returnedEmptyBoxes":2,
               "expectedDeliveryUnitPrice":"170","receivableAmount":"340","paymentMethodKey":"$method"}""", token)
        app.login(phone)
        app.click("待收款")
        app.click("收款码")
        // Waits until the payment-code dialog shows its 保存 button.
        app.settle { app.dialogTexts().contains("保存") }
        assertTrue(app.dialogTexts().containsAll(listOf("微信收款码收款", "请使用收款码付款")))
        app.click("保存")
        // The dialog closes once saving is done.
        app.settle { !app.dialogTexts().contains("请使用收款码付款") }
        val resolver = org.robolectric.Shadows.shadowOf(app.current.contentResolver)
        val saved = resolver.insertStatements.single().contentValues
        // Exactly one row is inserted, into the external images collection of MediaStore.
        assertEquals(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.insertStatements.single().uri)
        assertTrue(saved.getAsString("_display_name"), saved.getAsString("_display_name").contains("微信收款码") && saved.getAsString("mime_type") == "image/png")
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger("is_pending"))   // the image is written in full
        // Saving to the gallery leaves the file row ACTIVE.
        assertEquals("ACTIVE", app.stub.table("files")[fileKey]!!["status"])
    }

    /** A ready store for [phone] whose customer 陈记饭店 got 2 boxes shipped (C2), unpaid in cash: a pending collection; returns the customer. */
    private fun AppDriver.storeWithPendingShipment(): String {
        // The shipment is posted after the customer, the day's prices and the business process
        // start, in that order. Each clientRequestId is a fresh UUID.
        val token = registerOwner(phone)
        openStore(token, "一号蛋铺", phone)
        // The customer id is the first quoted id in the create answer.
        val customer = Regex("\"id\":\"([^\"]+)\"").find(api("POST", "/api/v1/store/customers", """{"customerType":"DELIVERY","name":"陈记饭店"}""", token))!!.groupValues[1]
        api("POST", "/api/v1/store/daily-prices",
            """{"clientRequestId":"${java.util.UUID.randomUUID()}","purchasePrice":"150","deliveryPrice":"170","retailPrice":"12"}""", token)
        api("POST", "/api/v1/store/business-processes/start", """{"clientRequestId":"${java.util.UUID.randomUUID()}"}""", token)
        // 2 boxes at 170 make the 340 receivable.
        api("POST", "/api/v1/store/shipment-records",                  // C2: 2 boxes shipped, unpaid in cash
            """{"clientRequestId":"${java.util.UUID.randomUUID()}","customerId":"$customer","deliveredBoxes":2,"returnedEmptyBoxes":2,
               "expectedDeliveryUnitPrice":"170","receivableAmount":"340","paymentMethodKey":"CASH"}""", token)
        return customer
    }

    /**
     * Collects the texts of every shown TextView in all visible dialogs; buttons count, being
     * TextViews.
     */
    private fun AppDriver.dialogTexts(): List<String> = org.robolectric.shadows.ShadowDialog.getShownDialogs().filter { it.isShowing }
        .flatMap { all(it.window!!.decorView) }.filter { it.isShown }.filterIsInstance<android.widget.TextView>().map { it.text.toString() }
}
