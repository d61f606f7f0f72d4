package com.zendalia.deviceinfo

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.Intent
import android.content.pm.ProviderInfo
import androidx.core.content.FileProvider
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.zendalia.deviceinfo.data.OnlineNetworkState
import com.zendalia.deviceinfo.data.network.ApiBaseUrl
import com.zendalia.deviceinfo.data.network.PaymentWindowToken
import com.zendalia.deviceinfo.data.security.TestAndroidKeyStore
import com.zendalia.deviceinfo.realtime.StoreRealtimeService
import com.zendalia.deviceinfo.stub.BackendStub
import com.zendalia.deviceinfo.stub.verificationCode
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.util.UUID

/**
 * Test helper: runs the app from SplashActivity against the backend stand-in as a person would, following
 * each activity the app starts, finding views by their text or hint, and settling the main looper while the
 * app's network calls finish. Accounts and stores a job needs before its own page are made at the stand-in
 * over HTTP ([registerOwner], [openStore]); everything after the login goes through the app.
 * The app builds its API clients when it starts, before a test's own code runs, so a test class calls
 * [startStub] in its @BeforeClass: one stand-in serves every test of the run (each test uses its own phones).
 */
class AppDriver {
    companion object {
        lateinit var stub: BackendStub

        fun startStub() {
            if (!::stub.isInitialized) stub = BackendStub().start()
            ApiBaseUrl.value = stub.baseUrl
        }
    }

    val stub: BackendStub get() = AppDriver.stub
    lateinit var current: Activity

    init {
        TestAndroidKeyStore.install()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA,
        )
    }

    /** Starts SplashActivity and follows the app to the first screen it settles on. */
    fun start(): Activity {
        // A new app process: online, and no payment window left open by an earlier test in this JVM.
        OnlineNetworkState.update(true)
        PaymentWindowToken::class.java.getDeclaredField("owner").apply { isAccessible = true }
            .get(PaymentWindowToken)?.let { PaymentWindowToken.clear(it) }
        current = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        settle { shadowOf(current).peekNextStartedActivity() != null }
        return follow()
    }

    /** Builds the activity [current] started last, and makes it current. */
    fun follow(): Activity {
        val intent = shadowOf(current).nextStartedActivity ?: error("nothing started from ${current.javaClass.simpleName}")
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        current = Robolectric.buildActivity(type, intent).setup().get()
        settle { false }
        return current
    }

    /** Idles the main looper in 100 ms steps, up to [seconds], until [until] holds. */
    fun settle(seconds: Int = 8, until: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(seconds * 10) {
            if (until()) return
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        looper.idle()
    }

    fun all(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    /** The views of the top dialog if one shows, else of the current activity. */
    fun views(): List<View> {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf(Dialog::isShowing)
        return all((dialog?.window ?: current.window).decorView).filter { it.isShown }
    }

    fun texts(): List<String> = views().filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }

    fun shows(text: String): Boolean = texts().any { it.contains(text) }

    fun waitFor(text: String, seconds: Int = 8): Boolean {
        settle(seconds) { shows(text) }
        return shows(text)
    }

    /** Clicks the view whose text is [text] (or its nearest clickable parent). */
    fun click(text: String) {
        press(
            views().filterIsInstance<TextView>().lastOrNull { it.text.toString() == text && it !is EditText }
                ?: views().lastOrNull { it.contentDescription?.toString() == text }
                ?: error("no \"$text\" on screen: ${texts()}"),
        )
        settle { false }
    }

    /** Clicks [view] or its nearest clickable parent, leaving the looper to the caller. */
    fun press(view: View) {
        var target: View? = view
        while (target != null && !target.isClickable) target = target.parent as? View
        checkNotNull(target) { "$view is not clickable" }.performClick()
    }

    /** Types [value] into the field whose hint is [hint]. */
    fun type(hint: String, value: String) {
        val field = views().filterIsInstance<EditText>().firstOrNull { it.hint?.toString() == hint }
            ?: error("no field \"$hint\": ${views().filterIsInstance<EditText>().map { it.hint }}")
        field.setText(value)
    }

    /** Answers the image source sheet with 从相册选择 and hands a small PNG back as the document picker's result. */
    fun pickImage(name: String) {
        click("从相册选择")
        val request = shadowOf(current).nextStartedActivityForResult ?: error("no picker started")
        val file = File(current.cacheDir, "image-capture/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val authority = "com.zendalia.deviceinfo.image-capture"
        if (current.contentResolver.acquireContentProviderClient(authority)?.also { it.close() } == null) {
            Robolectric.buildContentProvider(FileProvider::class.java)
                .create(ProviderInfo().apply { this.authority = authority; grantUriPermissions = true; exported = false })
        }
        val uri = FileProvider.getUriForFile(current, authority, file)
        shadowOf(current).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        settle { false }
    }

    /** Draws the current screen into target/screens/[name].png. */
    fun screenshot(name: String): File {
        val root = current.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        return File("target/screens/$name.png").apply {
            parentFile.mkdirs()
            outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    private val http = OkHttpClient()

    /** Calls the stand-in's API directly: set-up by other areas' jobs, made before the app's own steps. */
    fun api(method: String, path: String, json: String?, token: String?): String =
        http.newCall(
            Request.Builder().url(stub.baseUrl + path)
                .method(method, json?.toRequestBody("application/json".toMediaType()))
                .apply { if (token != null) header("Authorization", "Bearer $token") }
                .build(),
        ).execute().use { it.body!!.string() }

    /** Registers [phone] at the stand-in with the password goodpass1 and returns its access token. */
    fun registerOwner(phone: String): String {
        api("POST", "/api/v1/auth/verification-codes", """{"phone":"$phone","purpose":"REGISTER"}""", null)
        val answer = api(
            "POST", "/api/v1/auth/register",
            """{"phone":"$phone","verificationCode":"${stub.verificationCode(phone)}","password":"goodpass1","deviceId":"d"}""",
            null,
        )
        return Regex("\"accessToken\":\"([^\"]+)\"").find(answer)!!.groupValues[1]
    }

    /** Opens a store for [token]; with [ready], also its basic settings and first stocktaking, so setup is done. */
    fun openStore(token: String, name: String, phone: String, ready: Boolean = true) {
        api("POST", "/api/v1/onboarding/store", """{"storeName":"$name","contactName":"店长","contactPhone":"$phone"}""", token)
        if (!ready) return
        api("PUT", "/api/v1/store/basic-settings", """{"boxWeightKg":"15"}""", token)
        api(
            "POST", "/api/v1/store/inventory",
            """{"clientRequestId":"${UUID.randomUUID()}","currentBoxes":100,"currentLooseItems":"0","currentEmptyBoxes":20,
               "cashBalance":"1000","wechatBalance":"0","alipayBalance":"0","otherBalance":"0"}""",
            token,
        )
        api("POST", "/api/v1/onboarding/store/complete", "{}", token)
    }

    private var service: StoreRealtimeService? = null

    /** Runs what the app asked of its realtime service (Robolectric starts no service by itself). */
    fun runServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            val running = service ?: Robolectric.buildService(StoreRealtimeService::class.java, intent).create().get()
            service = running
            running.onStartCommand(intent, 0, 1)
        }
    }

    /** Logs [phone] in with its password from the start and returns the activity the app opens next. */
    fun login(phone: String, password: String = "goodpass1"): Activity {
        start()
        type("请输入11位手机号", phone)
        type("请输入登录密码", password)
        click("登录")
        settle { shadowOf(current).peekNextStartedActivity() != null }
        return follow()
    }

    /** A new owner with a ready store, logged in: the app's main shell. */
    fun ownerInMainShell(phone: String, storeName: String = "一号蛋铺"): MainActivity {
        openStore(registerOwner(phone), storeName, phone)
        return login(phone) as MainActivity
    }
}

/** The phone knows where it is: a fresh, precise GPS fix at [lat], [lon]. */
fun gpsFix(lat: Double = 31.2304, lon: Double = 121.4737) {
    val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
    shadowOf(manager).setLocationEnabled(true)
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
        elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
    })
}
