/*
 * A scrolling screen that compares the installed app version with the latest published release
 * from an AppReleaseCheck. It shows release notes, download and browse buttons, and a retry
 * button. create collects the installed version and calls the private constructor, and init builds
 * the whole view tree once and starts in the loading state. Callers then drive it with
 * showLoading, showRelease, showError and showDownloadInProgress. Each of these writes the shared
 * fields downloadURL, downloadInProgress and downloadPercent, then ends in updateDownloadControls,
 * which derives the button, notice and hint state from those fields.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.core.view.setPadding
import com.zendalia.deviceinfo.AppDistributionLinks
import com.zendalia.deviceinfo.InstalledSoftwareVersion
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.collectInstalledSoftwareVersion
import com.zendalia.deviceinfo.data.AppReleaseCheck
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * onDownload receives the value of downloadURL at click time, while onRetry and onBrowse are wired
 * straight to their buttons.
 */
class DeviceInfoContentView private constructor(
    context: Context,
    val installedVersion: InstalledSoftwareVersion,
    private val onRetry: () -> Unit,
    private val onDownload: (String) -> Unit,
    private val onBrowse: () -> Unit
) : ScrollView(context) {
    /**
     * Starts empty; showLoading in init fills it before the view is ever shown.
     */
    private val status = text("", 11f, R.color.accent)
    /**
     * version and build start with the installed values. showRelease overwrites them with the
     * release's values, and showUnavailable restores the installed ones.
     */
    private val version = text(installedVersion.versionName, 30f, bold = true)
    private val build = text(context.getString(R.string.software_version_build_value, installedVersion.buildNumber), 13f, R.color.secondary_text)
    private val publication = text("—", 12f)
    private val notes = text("", 14f)
    private val hint = text(context.getString(R.string.software_version_download_hint), 12f, R.color.secondary_text)
    private val downloadProgressText = text(
        context.getString(R.string.software_version_download_wait),
        15f,
        R.color.accent,
        bold = true
    ).apply {
        // The tag makes the progress label findable with findViewWithTag, and the polite live
        // region lets screen readers announce percentage changes without interrupting.
        tag = "softwareVersion.downloadProgress"
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    /**
     * This must be declared after downloadProgressText, because property initializers run in
     * declaration order and the notice adds that view as a child.
     */
    private val downloadNotice = createDownloadNotice()
    private val download = action(R.string.software_version_download, primary = true) {
        // The lambda runs at click time, so it sees the latest downloadURL; when that is null the
        // click does nothing.
        downloadURL?.let(onDownload)
    }
    private val browser = action(R.string.software_version_browser, primary = false, onBrowse)
    private val retry = action(R.string.software_version_retry, primary = false, onRetry)
    /**
     * This is non-null only after showRelease saw an available update, and it alone decides
     * whether the download button is enabled.
     */
    internal var downloadURL: String? = null
        private set
    internal var downloadInProgress = false
        private set
    /**
     * A null value means progress is unknown, so the label shows the wait text instead of a
     * percentage.
     */
    private var downloadPercent: Int? = null

    init {
        // Stretches the content to the viewport height when it is shorter than the screen.
        isFillViewport = true
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(14), context.dp(16), context.dp(14), context.dp(24))
            setBackgroundColor(context.getColor(R.color.screen_background))
        }
        addView(root)
        // The order of these addView calls is the top-to-bottom order of the screen.
        root.addView(versionCard())
        root.addView(card().apply {
            addView(text(context.getString(R.string.software_version_notes_title), 15f, bold = true))
            addView(notes.withTopMargin(context.dp(14)))
        }.withTopMargin(context.dp(12)))
        root.addView(downloadNotice.withTopMargin(context.dp(18)))
        root.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            // Zero width with equal weights splits the row evenly between download and browse.
            addView(download, LinearLayout.LayoutParams(0, context.dp(48), 1f).apply { marginEnd = context.dp(10) })
            addView(browser, LinearLayout.LayoutParams(0, context.dp(48), 1f))
        }.withTopMargin(context.dp(18)))
        root.addView(hint.apply { gravity = Gravity.CENTER }.withTopMargin(context.dp(10)))
        root.addView(
            retry,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                context.dp(46)
            ).apply { topMargin = context.dp(12) }
        )
        // Sets the initial state; with downloadURL null, the download button starts disabled.
        showLoading()
    }

    fun showLoading() {
        showUnavailable(R.string.software_version_checking, R.string.software_version_notes_loading, failed = false)
    }

    fun showRelease(check: AppReleaseCheck) {
        val release = check.latest
        // With no published release, the screen falls back to installed values, as in loading, but
        // without a retry button.
        if (release == null) {
            showUnavailable(R.string.software_version_not_published, R.string.software_version_no_release_notes, failed = false)
            return
        }
        // A successful check never offers retry.
        retry.isVisible = false
        status.setText(
            when {
                // updateRequired is tested first, so a required update is labelled required even
                // when updateAvailable is also true, and it alone turns the badge the stop colour.
                check.updateRequired -> R.string.software_version_update_required
                check.updateAvailable -> R.string.software_version_update_available
                else -> R.string.software_version_up_to_date
            }
        )
        status.setTextColor(context.getColor(if (check.updateRequired) R.color.action_stop else R.color.accent))
        version.text = release.versionName
        build.text = context.getString(R.string.software_version_build_value, release.buildNumber)
        // formatPublishedAt yields null for a missing or unparsable time, which selects the
        // fallback text.
        publication.text = formatPublishedAt(release.publishedAt)
            ?: context.getString(R.string.software_version_time_unavailable)
        // Notes made only of whitespace count as empty.
        notes.text = release.releaseNotes.trim().ifEmpty {
            context.getString(R.string.software_version_no_release_notes)
        }
        // Only an available update produces a target URL; otherwise the button is left without
        // one.
        val newDownloadURL = if (check.updateAvailable) AppDistributionLinks.apkURL(release.downloadUrl) else null
        // A different download target invalidates the previous progress state.
        if (downloadURL != newDownloadURL) {
            // When the URL is unchanged, as on a recheck during a download, the current progress
            // is kept rather than reset.
            downloadInProgress = false
            downloadPercent = null
        }
        downloadURL = newDownloadURL
        // The button is hidden when there is no update. The hint follows it here, but
        // updateDownloadControls may hide the hint again while a download runs.
        download.isVisible = check.updateAvailable
        hint.isVisible = download.isVisible
        updateDownloadControls()
    }

    internal fun showDownloadInProgress(active: Boolean, progressPercent: Int? = null) {
        // A download cannot be active without a URL, so active=true is ignored until showRelease
        // stores one.
        val normalizedActive = active && downloadURL != null
        // The percent is dropped when not active and clamped otherwise: 130 becomes 100, -5
        // becomes 0, and 40 with active=false becomes null.
        val normalizedPercent = progressPercent?.takeIf { normalizedActive }?.coerceIn(0, 100)
        // Skips redrawing when nothing changed, so repeated progress callbacks with the same value
        // cost nothing.
        if (downloadInProgress == normalizedActive && downloadPercent == normalizedPercent) return
        downloadInProgress = normalizedActive
        downloadPercent = normalizedPercent
        updateDownloadControls()
    }

    fun showError() {
        showUnavailable(R.string.software_version_check_failed, R.string.software_version_notes_error, failed = true)
    }

    /**
     * Shared by loading, error and not-published states. It resets the screen to installed values,
     * clears the URL and any progress, and shows retry only when failed.
     */
    private fun showUnavailable(statusRes: Int, notesRes: Int, failed: Boolean) {
        status.setText(statusRes)
        status.setTextColor(context.getColor(if (failed) R.color.action_stop else R.color.secondary_text))
        version.text = installedVersion.versionName
        build.text = context.getString(R.string.software_version_build_value, installedVersion.buildNumber)
        publication.text = context.getString(R.string.software_version_time_unavailable)
        notes.setText(notesRes)
        downloadURL = null
        downloadInProgress = false
        downloadPercent = null
        // Unlike showRelease, this keeps the button visible; with downloadURL null,
        // updateDownloadControls disables it and switches the hint to the unavailable text.
        download.isVisible = true
        hint.isVisible = true
        updateDownloadControls()
        retry.isVisible = failed
    }

    private fun versionCard(): View = card().apply {
        addView(
            LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    ImageView(context).apply {
                        // The also block's receiver is still the ImageView from apply, so the
                        // decorative icon is hidden from accessibility.
                        setImageResource(R.mipmap.ic_launcher)
                            .also { importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }
                    },
                    LinearLayout.LayoutParams(context.dp(36), context.dp(36)).apply { marginEnd = context.dp(10) }
                )
                addView(
                    text(context.getString(R.string.splash_brand_name), 16f, bold = true),
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                )
                // Capping the badge width makes long status strings wrap inside it instead of
                // squeezing the brand name, which takes the remaining weighted width.
                status.maxWidth = context.dp(132)
                status.gravity = Gravity.CENTER
                status.setPadding(context.dp(6), context.dp(4), context.dp(6), context.dp(4))
                status.background = BusinessVisualStyle.createSurface(
                    context,
                    R.color.screen_background,
                    5
                )
                addView(status)
            }
        )
        addView(
            text(
                context.getString(
                    R.string.software_version_publisher,
                    context.getString(R.string.software_update_publisher_name)
                ),
                12f,
                R.color.secondary_text
            ).withTopMargin(context.dp(8))
        )
        addView(
            LinearLayout(context).apply {
                gravity = Gravity.BOTTOM
                addView(version)
                addView(
                    build,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        marginStart = context.dp(7)
                        bottomMargin = context.dp(3)
                    }
                )
            }.withTopMargin(context.dp(18))
        )
        // This line always shows the installed version, even after showRelease replaces version
        // and build with the release's values.
        addView(
            text(
                context.getString(
                    R.string.software_version_current_value,
                    installedVersion.versionName,
                    installedVersion.buildNumber
                ),
                12f,
                R.color.secondary_text
            ).withTopMargin(context.dp(8))
        )
        // A 1dp coloured View serves as the divider line.
        addView(
            View(context).apply { setBackgroundColor(context.getColor(R.color.page_section_divider)) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, context.dp(1)).apply {
                topMargin = context.dp(16)
                bottomMargin = context.dp(12)
            }
        )
        addView(
            LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    text(context.getString(R.string.software_version_updated_at), 12f, R.color.secondary_text),
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                )
                publication.gravity = Gravity.END
                // Weights 1 and 2 give the label one third of the row and the end-aligned time two
                // thirds.
                addView(publication, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f))
            }
        )
    }

    /**
     * Base container for both cards: vertical, padded, with a rounded bordered surface.
     */
    private fun card(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(context.dp(17), context.dp(18), context.dp(17), context.dp(18))
        background = BusinessVisualStyle.createSurface(
            context,
            R.color.card_background,
            8,
            R.color.delivery_card_border
        )
    }

    private fun action(label: Int, primary: Boolean, callback: () -> Unit): Button =
        DialogVisualStyle.createActionButton(context, label, R.color.accent, primary) { callback() }.apply { textSize = 14f }

    /**
     * color is a resource id, resolved through getColor, not a colour value.
     */
    private fun text(
        value: String,
        size: Float,
        color: Int = R.color.primary_text,
        bold: Boolean = false
    ): TextView = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(context.getColor(color))
        setLineSpacing(0f, 1.2f)
        // Passing the current typeface keeps the font family and only adds bold.
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    /**
     * Recomputes all download-related visuals from downloadURL, downloadInProgress and
     * downloadPercent, so every state change must end with a call here.
     */
    private fun updateDownloadControls() {
        download.isEnabled = downloadURL != null
        // A disabled button is faded to 45% opacity.
        download.alpha = if (download.isEnabled) 1f else .45f
        download.setText(
            if (downloadInProgress) {
                R.string.software_version_downloading
            } else {
                R.string.software_version_download
            }
        )
        // While downloading, the button switches to the secondary border colour with secondary
        // text, so it reads as busy.
        download.background = DialogVisualStyle.createActionBackground(
            context,
            if (downloadInProgress) R.color.dialog_secondary_border else R.color.accent,
            true
        )
        download.setTextColor(
            context.getColor(
                if (downloadInProgress) R.color.secondary_text else R.color.card_background
            )
        )
        // The progress notice appears only while a download is in progress.
        downloadNotice.isVisible = downloadInProgress
        downloadProgressText.setText(
            downloadPercent?.let {
                context.getString(R.string.software_version_download_progress, it)
            } ?: context.getString(R.string.software_version_download_wait)
        )
        // The hint gives way to the progress notice while downloading.
        hint.isVisible = download.isVisible && !downloadInProgress
        hint.setText(
            if (download.isEnabled) {
                R.string.software_version_download_hint
            } else {
                R.string.software_version_download_unavailable
            }
        )
    }

    private fun createDownloadNotice(): LinearLayout = LinearLayout(context).apply {
        tag = "softwareVersion.downloadNotice"
        gravity = Gravity.CENTER_VERTICAL
        setPadding(context.dp(14))
        background = BusinessVisualStyle.createSurface(
            context,
            R.color.message_info_background,
            8,
            R.color.message_info_border
        )
        addView(
            ProgressBar(context).apply {
                // The spinner stays indeterminate; numeric progress appears only in
                // downloadProgressText.
                isIndeterminate = true
                indeterminateTintList = ColorStateList.valueOf(context.getColor(R.color.accent))
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            LinearLayout.LayoutParams(context.dp(20), context.dp(20)).apply { marginEnd = context.dp(10) }
        )
        addView(
            downloadProgressText,
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        )
    }

    companion object {
        /**
         * Instant.parse accepts only an ISO-8601 instant such as one ending in Z. Any other form
         * throws, and runCatching turns that into null. A valid time is shown in the device's time
         * zone to the minute.
         */
        internal fun formatPublishedAt(raw: String?): String? {
            if (raw == null) return null
            return runCatching {
                Instant.parse(raw)
                    .atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
            }.getOrNull()
        }

        /**
         * This is the only way to build the view, because the constructor is private. It reads the
         * installed version from the context, and onBrowse defaults to doing nothing.
         */
        fun create(
            context: Context,
            onRetry: () -> Unit,
            onDownload: (String) -> Unit,
            onBrowse: () -> Unit = {}
        ): DeviceInfoContentView = DeviceInfoContentView(
            context = context,
            installedVersion = collectInstalledSoftwareVersion(context),
            onRetry = onRetry,
            onDownload = onDownload,
            onBrowse = onBrowse
        )
    }
}
