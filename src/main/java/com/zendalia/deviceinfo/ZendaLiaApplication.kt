/*
 * Application entry point that forces light mode on API 31 and above, installs several app-wide
 * helpers with this Application, and then builds the shared AppContainer.
 */
@file:JvmName("ZendaLiaApplicationKt")

package com.zendalia.deviceinfo

import android.app.Activity
import android.app.Application
import android.app.UiModeManager
import android.os.Build
import com.zendalia.deviceinfo.ui.ImageUploadNotice
import com.zendalia.deviceinfo.ui.SystemNavigationBarStyle

class ZendaLiaApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        configureLightAppearance()
        SystemNavigationBarStyle.install(this)
        OnlineRefreshBindings.install(this)
        ImageUploadNotice.install(this)
        SoftwareUpdateInstallCoordinator.install(this)
        // Creates the lazy container eagerly at startup.
        appContainer
    }

    /**
     * Built once, on first access; touching it at the end of onCreate means later calls from
     * activities reuse that same instance.
     */
    internal val appContainer: AppContainer by lazy {
        AppContainer(this)
    }

    private fun configureLightAppearance() {
        // UiModeManager.setApplicationNightMode exists only from API 31, so older devices keep the
        // system night-mode setting.
        if (Build.VERSION.SDK_INT >= 31) {
            getSystemService(UiModeManager::class.java)
                ?.setApplicationNightMode(UiModeManager.MODE_NIGHT_NO)
        }
    }
}

/*
 * Lets any Activity reach the shared AppContainer; the cast throws ClassCastException if the
 * Application is another class.
 */
internal fun Activity.appContainer(): AppContainer =
    (application as ZendaLiaApplication).appContainer

/** The same container for callers that pass the activity as an argument. */
@JvmName("appContainerOf")
internal fun appContainer(activity: Activity): AppContainer = activity.appContainer()
