/*
 * Drives a help and feedback page inside a shared detail page view, moving between a request list,
 * create forms for regular and phone help, and a request detail with replies. All network work
 * goes through the repository in coroutines on the main dispatcher, so results update views
 * directly. Every operation stores its coroutine in the single requestJob slot and cancels the
 * previous one first, so only the latest request can change the page. A cached summary list lets
 * cancel and back from a form return to the list without a network call.
 */
package com.zendalia.deviceinfo

import android.content.Context
import android.content.Intent
import com.zendalia.deviceinfo.data.HelpRequestDetail
import com.zendalia.deviceinfo.data.HelpRequestRepository
import com.zendalia.deviceinfo.data.HelpRequestSummary
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.HelpFeedbackContentView
import com.zendalia.deviceinfo.ui.HelpRequestDetailContentView
import com.zendalia.deviceinfo.ui.HelpRequestFormContentView
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.NetworkConnectionProgressDialog
import com.zendalia.deviceinfo.ui.PhoneHelpFormContentView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Host callbacks supply the wrapper for user-triggered submits, the handling of terminal API
 * failures, open and close notices, and message display.
 */
internal class HelpFeedbackPageCoordinator(
  private val context: Context,
  private val detailPageView: DetailPageView,
  private val repository: HelpRequestRepository,
  private val runProtectedOperation: (() -> Unit) -> Unit,
  private val handleTerminalApiFailure: (ApiException) -> Boolean,
  private val onPageOpened: () -> Unit,
  private val onPageClosed: () -> Unit,
  private val showMessage: (String, MessageType) -> Unit
) {
  /**
   * SupervisorJob keeps one failed launch from cancelling the scope, and Main.immediate runs
   * launches at once when already on the main thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  private val progressDialog = NetworkConnectionProgressDialog(context)
  /**
   * Guards dismiss so onPageClosed fires once per open, even if dismiss is called repeatedly.
   */
  private var pageOpen = false
  private var requestJob: Job? = null
  /**
   * Summaries from the last successful list call, with new submissions put at the front. Forms
   * reuse it when going back without reloading.
   */
  private var cachedRequests: List<HelpRequestSummary> = emptyList()

  /**
   * Marks the page open before notifying, then shows the list with a remote load.
   */
  fun show() {
    pageOpen = true
    onPageOpened()
    showList(loadRemote = true)
  }

  fun isPageOpen(): Boolean {
    return pageOpen
  }

  /**
   * Cancels any in-flight request before tearing down the dialog and page, so a late result cannot
   * redraw a closed page.
   */
  fun dismiss() {
    requestJob?.cancel()
    requestJob = null
    progressDialog.dismiss()
    detailPageView.dismissPage()
    if (pageOpen) {
      pageOpen = false
      onPageClosed()
    }
  }

  /**
   * Cancels the whole scope, so no later launch on it will run. Unlike dismiss, it does not touch
   * pageOpen or the page.
   */
  fun release() {
    requestJob?.cancel()
    progressDialog.dismiss()
    scope.cancel()
  }

  /**
   * Builds a new list view each time. Its callbacks open the create form, load a detail, retry
   * with a remote load, or start the tutorials activity.
   */
  private fun showList(loadRemote: Boolean) {
    val content = HelpFeedbackContentView(
      context,
      ::showCreateForm,
      ::loadDetail,
      { showList(loadRemote = true) },
      {
        context.startActivity(Intent(context, TutorialsActivity::class.java))
      }
    )
    detailPageView.showPage(
      title = context.getString(R.string.management_help_feedback),
      content = content,
      bottomActions = listOf(backAction(::dismiss)),
      onOnlineRefresh = {
        // Silent refresh, skipped while another request is still running
        if (requestJob?.isActive != true) {
          requestJob = scope.launch {
            try {
              cachedRequests = repository.list()
              content.showRequests(cachedRequests)
            } catch (exception: CancellationException) {
              throw exception
            } catch (exception: Exception) {
              handleTerminal(exception)
            }
          }
        }
      },
      onBack = ::dismiss
    )
    // Local path: shows the cached list at once, even when it is empty.
    if (!loadRemote) {
      content.showRequests(cachedRequests)
      return
    }
    content.showLoading()
    // Cancels any earlier request so that its late result cannot overwrite this load.
    requestJob?.cancel()
    requestJob = scope.launch {
      try {
        cachedRequests = repository.list()
        content.showRequests(cachedRequests)
      } catch (exception: CancellationException) {
        throw exception
      } catch (exception: Exception) {
        // The error view appears only when the host did not take over the failure.
        if (!handleTerminal(exception)) {
          content.showError()
        }
      }
    }
  }

  /**
   * Only "PHONE_HELP" goes to the phone form. "HELP" gets the help title, and any other type gets
   * the opinion title.
   */
  private fun showCreateForm(type: String) {
    if (type == "PHONE_HELP") {
      showPhoneHelpForm()
      return
    }
    val form = HelpRequestFormContentView(context, type)
    detailPageView.showPage(
      title = context.getString(
        if (type == "HELP") R.string.help_feedback_help
        else R.string.help_feedback_opinion
      ),
      content = form,
      bottomActions = listOf(
        DetailPageBottomAction(
          text = context.getString(R.string.action_cancel),
          onClick = { showList(loadRemote = false) }
        ),
        DetailPageBottomAction(
          text = context.getString(R.string.help_feedback_submit),
          onClick = {
            form.collectValidated()?.let { submission ->
              runProtectedOperation {
                submitRequest(type, submission.title, submission.content)
              }
            }
          },
          primary = true
        )
      ),
      onBack = { showList(loadRemote = false) }
    )
  }

  private fun showPhoneHelpForm() {
    val form = PhoneHelpFormContentView(context)
    detailPageView.showPage(
      title = context.getString(R.string.help_feedback_phone),
      content = form,
      bottomActions = listOf(
        DetailPageBottomAction(
          text = context.getString(R.string.action_cancel),
          onClick = { showList(loadRemote = false) }
        ),
        DetailPageBottomAction(
          text = context.getString(R.string.help_feedback_submit),
          onClick = {
            form.collectValidated()?.let { submission ->
              runProtectedOperation {
                submitPhoneHelp(
                  contactName = submission.contactName,
                  contactPhone = submission.contactPhone,
                  preferredContactAt = submission.preferredContactAt
                )
              }
            }
          },
          primary = true
        )
      ),
      onBack = { showList(loadRemote = false) }
    )
  }

  /**
   * Runs a create call behind the progress dialog. The dialog is dismissed on success, failure and
   * cancellation.
   */
  private fun submitRequest(type: String, title: String, content: String) {
    requestJob?.cancel()
    progressDialog.show()
    requestJob = scope.launch {
      try {
        val detail = repository.create(type, title, content)
        progressDialog.dismiss()
        // Puts the new summary first and drops any cached entry with the same key. For example,
        // cache [K1, K2] and a result with key K2 gives [K2 new, K1].
        cachedRequests = listOf(detail.summary) + cachedRequests
          .filterNot { it.requestKey == detail.summary.requestKey }
        showMessage(
          context.getString(R.string.help_feedback_submit_success),
          MessageType.TIP
        )
        // On success, goes straight to the new request's detail rather than back to the list.
        showDetail(detail)
      } catch (exception: CancellationException) {
        progressDialog.dismiss()
        throw exception
      } catch (exception: Exception) {
        progressDialog.dismiss()
        if (!handleTerminal(exception)) {
          showMessage(
            errorMessage(exception, R.string.help_feedback_submit_failed),
            MessageType.ERROR
          )
        }
      }
    }
  }

  /**
   * Mirrors submitRequest but calls createPhoneHelp and shows the phone success message.
   */
  private fun submitPhoneHelp(
    contactName: String,
    contactPhone: String,
    preferredContactAt: String
  ) {
    requestJob?.cancel()
    progressDialog.show()
    requestJob = scope.launch {
      try {
        val detail = repository.createPhoneHelp(
          contactName = contactName,
          contactPhone = contactPhone,
          preferredContactAt = preferredContactAt
        )
        progressDialog.dismiss()
        cachedRequests = listOf(detail.summary) + cachedRequests
          .filterNot { it.requestKey == detail.summary.requestKey }
        showMessage(
          context.getString(R.string.help_feedback_phone_submit_success),
          MessageType.TIP
        )
        showDetail(detail)
      } catch (exception: CancellationException) {
        progressDialog.dismiss()
        throw exception
      } catch (exception: Exception) {
        progressDialog.dismiss()
        if (!handleTerminal(exception)) {
          showMessage(
            errorMessage(exception, R.string.help_feedback_submit_failed),
            MessageType.ERROR
          )
        }
      }
    }
  }

  /**
   * Fetches one request's full detail by its key. The list stays visible behind the progress
   * dialog until the detail arrives.
   */
  private fun loadDetail(summary: HelpRequestSummary) {
    requestJob?.cancel()
    progressDialog.show()
    requestJob = scope.launch {
      try {
        val detail = repository.detail(summary.requestKey)
        progressDialog.dismiss()
        showDetail(detail)
      } catch (exception: CancellationException) {
        progressDialog.dismiss()
        throw exception
      } catch (exception: Exception) {
        progressDialog.dismiss()
        if (!handleTerminal(exception)) {
          showMessage(
            errorMessage(exception, R.string.help_feedback_detail_failed),
            MessageType.ERROR
          )
        }
      }
    }
  }

  private fun showDetail(detail: HelpRequestDetail) {
    val content = HelpRequestDetailContentView(context, detail)
    // A "CLOSED" status hides the reply action. Back then takes the full width with its icon.
    val closed = detail.summary.status == "CLOSED"
    val actions = buildList {
      // Back from a detail always reloads the list remotely, so status changes made since the last
      // load show up.
      add(backAction({ showList(loadRemote = true) }, replyVisible = !closed))
      if (!closed) {
        add(
          DetailPageBottomAction(
            text = context.getString(R.string.help_feedback_send_reply),
            onClick = {
              content.collectReply()?.let { reply ->
                runProtectedOperation {
                  // Sends the version from the detail being shown. After success the detail is
                  // rebuilt from the response, so a further reply uses the returned version.
                  submitReply(detail.summary.requestKey, reply, detail.summary.version)
                }
              }
            },
            primary = true
          )
        )
      }
    }
    detailPageView.showPage(
      title = context.getString(R.string.help_feedback_detail_title),
      content = content,
      bottomActions = actions,
      onBack = { showList(loadRemote = true) }
    )
  }

  /**
   * Sends a reply, then re-renders the detail the repository returns.
   */
  private fun submitReply(requestKey: String, content: String, version: Long) {
    requestJob?.cancel()
    progressDialog.show()
    requestJob = scope.launch {
      try {
        val detail = repository.reply(requestKey, content, version)
        progressDialog.dismiss()
        showMessage(
          context.getString(R.string.help_feedback_reply_success),
          MessageType.TIP
        )
        showDetail(detail)
      } catch (exception: CancellationException) {
        progressDialog.dismiss()
        throw exception
      } catch (exception: Exception) {
        progressDialog.dismiss()
        if (!handleTerminal(exception)) {
          showMessage(
            errorMessage(exception, R.string.help_feedback_reply_failed),
            MessageType.ERROR
          )
        }
      }
    }
  }

  /**
   * Non-API errors always return false, so the caller shows its own message. For ApiException, the
   * host's boolean decides whether local error display is skipped.
   */
  private fun handleTerminal(error: Exception): Boolean {
    val apiException = error as? ApiException ?: return false
    return handleTerminalApiFailure(apiException)
  }

  /**
   * Uses the API message unless it is missing or blank. For example, a message of "  " falls back
   * to the given string resource.
   */
  private fun errorMessage(error: Exception, fallbackRes: Int): String {
    return (error as? ApiException)?.message?.takeIf { it.isNotBlank() }
      ?: context.getString(fallbackRes)
  }

  /**
   * With replyVisible false, back is a lone full-width button with an icon. With true, it is a
   * half-width button without an icon, paired with the reply button.
   */
  private fun backAction(onClick: () -> Unit, replyVisible: Boolean = false): DetailPageBottomAction {
    return DetailPageBottomAction(
      text = context.getString(R.string.action_back),
      onClick = onClick,
      secondary = true
    )
  }

}
