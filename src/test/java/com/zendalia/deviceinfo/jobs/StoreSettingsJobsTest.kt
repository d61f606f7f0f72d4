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
    companion object { @BeforeClass @JvmStatic fun up() = AppDriver.startStub() }

    /** An owner in the main shell on the 管理 tab. */
    private fun AppDriver.admin(phone: String) {
        this@StoreSettingsJobsTest.phone = phone
        ownerInMainShell(phone)
        click("管理")
    }

    private lateinit var phone: String

    /** The stand-in's id of this test's owner. */
    private fun AppDriver.userId(): String = stub.table("users").entries.first { it.value["phone"].toString().endsWith(phone) }.key

    private fun AppDriver.dump(tag: String) {
        println("$tag: " + texts())
        println("$tag HINTS: " + views().filterIsInstance<android.widget.EditText>().map { it.hint })
        screenshot(tag)
    }

    @Test fun h1_todayPrice() {
        val app = AppDriver()
        app.admin("13300001001")
        app.click("今日价格")
        app.type("请输入进货价", "150")
        app.type("请输入送货价", "170.5")
        app.type("请输入零售价", "12")
        app.click("保存")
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
        assertTrue(app.shows("请输入大于0的重量，最多4位整数、2位小数"))
        app.type("请输入每箱重量", "16.5")
        app.click("保存")
        assertEquals("16.5", app.stub.table("basicSettings").values.single { it["updatedByUserId"] == app.userId() }["boxWeightKg"])
        app.click("基础设置")
        assertTrue(app.shows("16.5"))
    }

    @Test fun h4_stocktakeAndHistory() {
        val app = AppDriver()
        app.admin("13300001004")
        app.click("店铺库存")
        app.click("修改盘点")
        app.type("请输入当前货箱数", "98")
        app.type("选填", "月底盘点")
        app.click("保存盘点")
        assertTrue(app.shows("100 / 98 箱"))   // the difference to the last stocktake, to confirm
        app.click("保存盘点")
        assertTrue(app.waitFor("98 箱"))
        val latest = app.stub.table("inventories").values.last { it["recordedByUserId"] == app.userId() }
        assertEquals(98L to "月底盘点", (latest["currentBoxes"] as Number).toLong() to latest["remark"])
        app.click("盘点记录")
        assertTrue(app.shows("共 2 条") && app.shows("备注：月底盘点"))
    }

    @Test fun c19_storeData() {
        val app = AppDriver()
        app.admin("13300001019")
        app.click("店铺数据")
        assertTrue(app.waitFor("实时数据"))
        val funds = app.stub.table("inventories").values.last { it["recordedByUserId"] == app.userId() }
        assertTrue(app.shows("¥${funds["cashBalance"]}") && app.shows("100 箱"))
    }

    @Test fun h5_operatingLoss() {
        val app = AppDriver()
        app.admin("13300001005")
        app.click("经营损耗")
        app.follow()
        app.dump("h5")
    }

    @Test fun h7_fundTransfer() {
        val app = AppDriver()
        app.admin("13300001007")
        app.click("资金转账")
        app.follow()
        app.dump("h7")
    }

    @Test fun h8_paymentMethods() {
        val app = AppDriver()
        app.admin("13300001008")
        app.click("收款管理")
        app.dump("h8")
    }

    @Test fun h10_informationTemplates() {
        val app = AppDriver()
        app.admin("13300001010")
        app.click("信息模板")
        app.follow()
        app.dump("h10")
    }
}
