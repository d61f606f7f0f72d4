/*
 * Opens a downloaded software update for installation, but only when the download id in the
 * launching intent matches the stored pending download, which it then claims. A main-thread
 * coroutine prepares the package file on the IO dispatcher, checks the stored id again, and then
 * either starts the install intent or sends the user to the unknown-app-sources settings screen.
 * The settings result runs the same path once more without reopening settings. The waiting flag is
 * kept across recreation through the saved bundle. Any failure clears the stored download and
 * shows a toast.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SoftwareUpdateInstallActivity : Activity() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, and Main.immediate keeps UI
     * and activity calls on the main thread; onDestroy cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var downloadID = -1L
    private var waitingForPermission = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        downloadID = intent.getLongExtra("extra_download_id", -1L)
        val context = this
        val state = SoftwareUpdateDownloadState(context)
        // Ends at once when nothing is stored or the stored id differs, such as a stale launch for
        // an older download.
        if (state.load()?.id != downloadID) {
            finish()
            return
        }
        state.claim(downloadID)
        SoftwareUpdateInstallCoordinator.cancelNotification(context)
        setContentView(TextView(context).apply {
            setText(R.string.software_update_preparing)
            gravity = Gravity.CENTER
        })
        // After recreation while settings is open, nothing restarts here; onActivityResult resumes
        // the flow.
        waitingForPermission = savedInstanceState?.getBoolean("waitingForPermission") == true
        if (!waitingForPermission) prepareAndInstall(true)
    }

    private fun prepareAndInstall(openSettingsIfNeeded: Boolean) {
        scope.launch {
            try {
                val pending = SoftwareUpdateDownloadState(this@SoftwareUpdateInstallActivity).load()
                if (pending == null || pending.id != downloadID) return@launch finish()
                val file = withContext(Dispatchers.IO) {
                    SoftwareUpdatePackage.prepare(this@SoftwareUpdateInstallActivity, pending)
                }
                if (isFinishing) return@launch finish()
                // The state is reloaded after the IO work because it may have been cleared or
                // replaced while the file was prepared.
                if (SoftwareUpdateDownloadState(this@SoftwareUpdateInstallActivity).load()?.id != downloadID) return@launch finish()
                if (!packageManager.canRequestPackageInstalls()) {
                    // This is false on the second pass, so a refused permission ends with a toast
                    // instead of reopening settings in a loop.
                    if (!openSettingsIfNeeded) {
                        message(R.string.software_update_permission_needed)
                        return@launch finish()
                    }
                    waitingForPermission = true
                    startActivityForResult(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")), PERMISSION_REQUEST_CODE)
                    return@launch
                }
                startActivity(SoftwareUpdatePackage.installIntent(this@SoftwareUpdateInstallActivity, file))
                finish()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                SoftwareUpdateDownloadState(this@SoftwareUpdateInstallActivity).clear(downloadID)
                message(R.string.software_update_install_failed)
                finish()
            }
        }
    }

    @Deprecated("Activity result bridge retained for the native Activity host")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a result for this request code, after a settings trip this activity started,
        // continues the install.
        if (requestCode == PERMISSION_REQUEST_CODE && waitingForPermission) {
            waitingForPermission = false
            prepareAndInstall(false)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("waitingForPermission", waitingForPermission)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun message(resource: Int) {
        Toast.makeText(this, resource, Toast.LENGTH_LONG).show()
    }

    private companion object { const val PERMISSION_REQUEST_CODE = 7104 }
}
