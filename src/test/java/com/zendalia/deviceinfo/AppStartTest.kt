package com.zendalia.deviceinfo

import org.junit.BeforeClass
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the backend stand-in and the app (ZendaLiaApplication, SplashActivity) under Robolectric.
 * Leaves target/screens/start.png, the screen the app reached (the login page on a first start).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    companion object {
        @BeforeClass @JvmStatic
        fun up() = AppDriver.startStub()
    }

    @Test
    fun firstStartReachesTheLoginPage() {
        val app = AppDriver()
        app.start()
        assertTrue(app.current is AuthActivity)
        assertTrue(app.waitFor("登录"))
        app.screenshot("start")
    }
}
