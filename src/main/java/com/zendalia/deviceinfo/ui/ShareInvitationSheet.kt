/*
 * Offers three ways to share an invitation from an icon-choice sheet: a plain-text link, a
 * rendered poster image, or a message copied to the clipboard. It also loads a referral code into
 * the sheet subtitle. Each action runs as a coroutine on the main dispatcher and re-reads the code
 * source's identity after it suspends. A finished result is used only while its captured counters
 * still match: generation for the sheet session, shareGeneration or imageGeneration for the
 * request. Closing the sheet, calling dismiss or picking another option bumps these counters and
 * cancels jobs, so stale results are dropped rather than shown. Link and text share one job slot,
 * the image has its own, and choosing one kind cancels the other.
 */
package com.zendalia.deviceinfo.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.zendalia.deviceinfo.R
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.graphics.Typeface
import android.view.Gravity
import android.widget.TextView

/**
 * Owns one invitation-sharing flow with its own icon-choice sheet.
 * Invalidates code, image, and text jobs when the sheet closes.
 */
internal class ShareInvitationSheet(
    private val context: Context,
    onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val codeSource: InvitationReferralCodeSource? = invitationReferralCodeSource(context),
) {
    /**
     * The wrapped callback invalidates the session before forwarding visibility, so a job that
     * resumes after the sheet hides already sees a changed generation.
     */
    private val sheet = IconChoiceBottomSheet(
        context = context,
        titleRes = R.string.management_share_invitation,
        tagPrefix = "share-invitation",
        onBottomSafeAreaVisibilityChanged = { visible ->
            if (!visible) {
                // The counter bump backs up cancel(): every job compares its captured generation
                // after suspending, so work that completes anyway is discarded.
                generation++
                codeJob?.cancel()
                cancelImageGeneration()
                cancelPreparedShare()
            }
            onBottomSafeAreaVisibilityChanged(visible)
        },
    )
    /**
     * Counts sheet sessions; show captures the next value. Example: show captures 1, closing makes
     * it 2, and the code job resuming with 1 returns without touching the sheet.
     */
    private var generation = 0
    private var codeJob: Job? = null
    private var imageJob: Job? = null
    private var shareJob: Job? = null
    /**
     * Null when no link or text job is running, otherwise which of the two is running, so
     * prepareShare can tell a repeat tap from a switch.
     */
    private var preparingText: Boolean? = null
    /**
     * Per-request counters, bumped on every new request and every cancel, so a job only clears its
     * slot or shows a notice if it is still the newest.
     */
    private var imageGeneration = 0
    private var shareGeneration = 0

    fun show() {
        // A second show while visible is ignored, which keeps the running code job and the current
        // counters intact.
        if (sheet.isShowing()) return
        codeJob?.cancel()
        cancelImageGeneration(); cancelPreparedShare()
        val currentGeneration = generation + 1
        generation = currentGeneration
        val items = listOf(
            IconChoiceItem(
                id = "link",
                title = context.getString(R.string.share_invitation_link),
                icon = context.getDrawable(R.drawable.ic_invitation_link),
            ),
            IconChoiceItem(
                id = "image",
                title = context.getString(R.string.share_invitation_image),
                icon = context.getDrawable(R.drawable.ic_invitation_image),
            ),
            IconChoiceItem(
                id = "text",
                title = context.getString(R.string.share_invitation_text),
                icon = context.getDrawable(R.drawable.ic_invitation_text),
            ),
        )
        sheet.showOptions(context.getString(R.string.share_invitation_choose_method), items) { item ->
            when (item.id) {
                "link" -> { cancelImageGeneration(); prepareShare(text = false) }
                "image" -> { cancelPreparedShare(); shareImage() }
                "text" -> { cancelImageGeneration(); prepareShare(text = true) }
            }
        }
        // Without a code source the options still appear but no subtitle loads; every option tap
        // then reports the identity-changed notice.
        val source = codeSource ?: return
        codeJob = CoroutineScope(Dispatchers.Main.immediate).launch {
            try {
                val identity = source.identity() ?: return@launch
                val code = source.getOrCreate(identity)
                // Checked after getOrCreate suspends, because the sheet may have closed or
                // reopened meanwhile.
                if (currentGeneration != generation || !sheet.isShowing()) return@launch
                // If the identity changed during the fetch, the code belongs to the old one and
                // the subtitle is silently left as is.
                if (source.identity() == identity) {
                    sheet.updateSubtitle(context.getString(R.string.share_invitation_referral_code, code))
                }
            } catch (error: Exception) {
                // Rethrowing lets cancellation finish normally instead of being reported as an
                // unavailable-code notice.
                if (error is CancellationException) throw error
                if (currentGeneration == generation && sheet.isShowing()) {
                    sheet.showNotice(context.getString(R.string.share_invitation_referral_unavailable))
                }
            }
        }
    }

    private fun prepareShare(text: Boolean) {
        val current = shareJob
        // Example: tapping text twice keeps the first job, while tapping link during text
        // preparation cancels it and starts over.
        if (current?.isActive == true && preparingText == text) return
        cancelPreparedShare()
        val source = codeSource
        if (source == null) {
            sheet.showNotice(context.getString(R.string.share_invitation_identity_changed))
            return
        }
        preparingText = text
        // Picked once per tap before launching; the empty string for links is never used.
        val variation = if (text) context.resources.getStringArray(R.array.share_invitation_text_messages)
            .random() else ""
        val currentGeneration = generation
        // cancelPreparedShare just bumped the counter too. Example: from 3 the cancel makes it 4,
        // and this request captures 5.
        val currentShareGeneration = ++shareGeneration
        sheet.showNotice(context.getString(R.string.share_invitation_text_preparing))
        shareJob = CoroutineScope(Dispatchers.Main.immediate).launch {
            try {
                val identity = source.identity()
                if (identity == null) {
                    sheet.showNotice(context.getString(R.string.share_invitation_identity_changed))
                    return@launch
                }
                val code = source.getOrCreate(identity)
                val currentIdentity = source.identity()
                // Throws if the job was cancelled during the calls above, even when those
                // suspensions returned normally.
                currentCoroutineContext().ensureActive()
                if (
                    currentGeneration != generation ||
                    currentShareGeneration != shareGeneration ||
                    !sheet.isShowing()
                ) return@launch
                // A code fetched for an identity that is no longer current is never shared.
                if (currentIdentity != identity) {
                    sheet.showNotice(context.getString(R.string.share_invitation_identity_changed))
                    return@launch
                }
                val url = invitationShareURL(code)
                if (text) {
                    // The layout is the variation, a blank line, the reward prompt, the inviter
                    // code line, another blank line, then the download prompt with the URL. The
                    // first appendLine only ends the variation line.
                    val message = buildString {
                        append(variation)
                        appendLine()
                        appendLine()
                        appendLine(context.getString(R.string.share_invitation_reward_prompt))
                        appendLine(context.getString(R.string.share_invitation_inviter_code, code))
                        appendLine()
                        append(context.getString(R.string.share_invitation_download_prompt, url))
                    }
                    writeClipboard(message)
                } else {
                    openSystemShare(url, context.getString(R.string.share_invitation_link))
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (
                    currentGeneration == generation &&
                    currentShareGeneration == shareGeneration &&
                    sheet.isShowing()
                ) {
                    // The notice names whichever kind was requested, text or link.
                    sheet.showNotice(context.getString(
                        if (text) R.string.share_invitation_text_code_unavailable
                        else R.string.share_invitation_link_code_unavailable,
                    ))
                }
            } finally {
                // Finally also runs on cancel; the check stops a late-finishing old job from
                // clearing a newer job's slot and kind.
                if (currentShareGeneration == shareGeneration) {
                    shareJob = null; preparingText = null
                }
            }
        }
    }

    /**
     * A missing clipboard service and a SecurityException both end in the same copy-failed notice;
     * only a successful copy shows the copied notice.
     */
    private fun writeClipboard(text: String) {
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        if (clipboard == null) {
            sheet.showNotice(context.getString(R.string.share_invitation_copy_failed))
            return
        }
        try {
            clipboard.setPrimaryClip(
                ClipData.newPlainText(context.getString(R.string.share_invitation_text), text),
            )
            sheet.showNotice(context.getString(R.string.share_invitation_text_copied), true)
        } catch (_: SecurityException) {
            sheet.showNotice(context.getString(R.string.share_invitation_copy_failed))
        }
    }

    private fun shareImage() {
        // Unlike prepareShare, any active image job blocks a new tap, since there is only one
        // image kind.
        if (imageJob?.isActive == true) return
        val source = codeSource
        if (source == null) {
            sheet.showNotice(context.getString(R.string.share_invitation_identity_changed))
            return
        }
        val currentGeneration = generation
        val requestGeneration = ++imageGeneration
        sheet.showNotice(context.getString(R.string.share_invitation_image_preparing))
        val scope = CoroutineScope(Dispatchers.Main.immediate)
        imageJob = scope.launch {
            // Selects the failure notice: before the code loads it reports the code unavailable,
            // after that any error (rendering, URI lookup, launch) reports the image failed.
            var codeLoaded = false
            // Set as soon as rendering returns, so a failed or cancelled request can delete it.
            var posterFile: File? = null
            try {
                val identity = source.identity()
                if (identity == null) {
                    sheet.showNotice(context.getString(R.string.share_invitation_identity_changed))
                    return@launch
                }
                val code = source.getOrCreate(identity)
                codeLoaded = true
                if (source.identity() != identity) {
                    sheet.showNotice(context.getString(R.string.share_invitation_identity_changed))
                    return@launch
                }
                // Rendering runs on the Default dispatcher, and the renderer gets the application
                // context rather than the possibly-Activity one.
                val file = withContext(Dispatchers.Default) {
                    val renderer = InvitationPosterRenderer(context.applicationContext)
                    renderer.render(code, invitationShareURL(code)).also { posterFile = it }
                }
                // Checked after rendering because withContext suspends; a stale poster file is
                // deleted rather than left behind.
                if (currentGeneration != generation || requestGeneration != imageGeneration || !sheet.isShowing()) {
                    file.delete(); return@launch
                }
                if (source.identity() != identity) {
                    file.delete()
                    sheet.showNotice(context.getString(R.string.share_invitation_identity_changed))
                    return@launch
                }
                // getUriForFile throws IllegalArgumentException if the authority or file path is
                // not configured for a FileProvider; that lands in the catch as image-failed.
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.invitation-share",
                    file,
                )
                val sendIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "image/png"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // Putting the URI in ClipData lets the read-permission flag cover it for the
                    // receiving app.
                    clipData = ClipData.newRawUri("\u9e21\u86cb\u7ba1\u5bb6", uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                launchSystemShare(sendIntent, context.getString(R.string.share_invitation_image))
            } catch (error: Exception) {
                posterFile?.delete()
                if (error is CancellationException) throw error
                if (
                    currentGeneration == generation &&
                    requestGeneration == imageGeneration &&
                    sheet.isShowing()
                ) {
                    sheet.showNotice(context.getString(
                        if (codeLoaded) R.string.share_invitation_image_failed
                        else R.string.share_invitation_image_code_unavailable,
                    ))
                }
            } finally {
                // Same rule as the share job: only the newest request clears the slot.
                if (requestGeneration == imageGeneration) imageJob = null
            }
        }
    }

    /**
     * Bumping the counter makes the cancelled job's finally and notice checks fail, since the slot
     * is already nulled here.
     */
    private fun cancelImageGeneration() { imageGeneration++; imageJob?.cancel(); imageJob = null }
    private fun cancelPreparedShare() { shareGeneration++; shareJob?.cancel(); shareJob = null; preparingText = null }

    /**
     * The link is sent as plain text through the same chooser path as the image.
     */
    private fun openSystemShare(text: String, title: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text)
        }
        launchSystemShare(intent, title)
    }

    private fun launchSystemShare(intent: Intent, title: String) {
        val chooser = Intent.createChooser(intent, title)
        // The chooser is the intent actually started, so the inner intent's read grant is copied
        // onto it; for the text intent the mask adds nothing.
        chooser.addFlags(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Starting an activity from a non-Activity context requires a new task.
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(chooser)
            // The hint appears once startActivity returns, not when the user finishes sharing.
            sheet.showNotice(context.getString(R.string.share_invitation_system_share_hint))
        } catch (_: ActivityNotFoundException) {
            sheet.showNotice(context.getString(R.string.share_invitation_system_share_unavailable))
        } catch (_: SecurityException) {
            sheet.showNotice(context.getString(R.string.share_invitation_system_share_unavailable))
        }
    }

    /**
     * Invalidates and cancels everything before closing, matching what the visibility callback
     * does, and also clears the code job slot.
     */
    fun dismiss() {
        generation++; codeJob?.cancel(); codeJob = null
        cancelImageGeneration(); cancelPreparedShare()
        sheet.dismiss()
    }
}

/*
 * Builds the invitation share link from a checked invitation code. Also creates the small bold
 * badge that labels the invitation activity.
 */
private const val INVITATION_SHARE_URL = "https://downloads.example/down.html"

internal fun invitationShareURL(code: String): String {
    // Only a lowercase v followed by 3 to 30 digits is accepted, such as v1234. Anything else
    // throws IllegalArgumentException with this message.
    require(code.matches(Regex("""v[0-9]{3,30}"""))) { "邀请码无效，请重新获取" }
    // The code is appended without URL encoding; the pattern above limits it to characters that
    // need none.
    return "$INVITATION_SHARE_URL?share=$code"
}

internal fun createInvitationActivityBadge(context: Context): TextView = TextView(context).apply {
    setText(R.string.share_invitation_activity)
    textSize = 11f
    setTypeface(typeface, Typeface.BOLD)
    gravity = Gravity.CENTER
    setTextColor(context.getColor(R.color.share_invitation_badge_text))
    setPadding(context.dp(8), context.dp(3), context.dp(8), context.dp(3))
    background = BusinessVisualStyle.createSurface(
        context,
        R.color.share_invitation_badge_background,
        100
    )
}
