/*
 * Shows a staff member's referral rewards screen: their referral code with a copy button, cash
 * balances, rules, a paged reward history, a paged withdrawal history and a bank-transfer
 * withdrawal form. load fetches the center, one page of rewards and one page of withdrawals,
 * checks that they belong to the current session, and stores them so render can rebuild the page
 * from scratch. The busy flag keeps loads and submissions from overlapping. The visible flag drops
 * results that arrive while paused, and the form flag stops onResume from replacing an open
 * withdrawal form with a reload. Each screen starts with body creating a fresh column, and its
 * views are added after that.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.zendalia.deviceinfo.data.referralCodeIdentity
import com.zendalia.deviceinfo.data.network.ReferralCenterPayload
import com.zendalia.deviceinfo.data.network.ReferralRewardPayload
import com.zendalia.deviceinfo.data.network.ServicePointPage
import com.zendalia.deviceinfo.data.network.StaffWithdrawalPayload
import com.zendalia.deviceinfo.data.network.StaffWithdrawalRequest
import com.zendalia.deviceinfo.ui.AuthDetailNavigationBarStyle
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.FocusedInputAwareScrollView
import com.zendalia.deviceinfo.ui.dp
import com.zendalia.deviceinfo.ui.observeAuthSafeInsets
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ReferralRewardsActivity : Activity() {
  private lateinit var page: DetailPageView
  private lateinit var column: LinearLayout
  private var scroll: FocusedInputAwareScrollView? = null
  /**
   * SupervisorJob keeps one failed launch from cancelling the scope. Dispatchers.Main.immediate
   * makes coroutines start and resume on the main thread, so they can touch views and these fields
   * directly. onDestroy cancels the scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  private var center: ReferralCenterPayload? = null
  private var rewards: ServicePointPage<ReferralRewardPayload>? = null
  private var withdrawals: ServicePointPage<StaffWithdrawalPayload>? = null
  /**
   * Page numbers start at 1 and change only through pager callbacks. They survive reloads, so a
   * resume reloads the same pages.
   */
  private var rewardPage = 1
  private var withdrawalPage = 1
  /**
   * This is regenerated each time the withdrawal form opens, so every confirm press from one form
   * sends the same id. The receipt is checked against it.
   */
  private var requestId = ""
  private var busy = false
  /**
   * load discards both results and errors while this is false.
   */
  private var visible = false
  /**
   * This is true while the withdrawal form is shown, so onResume skips the reload that would
   * rebuild the page and drop the typed bank details.
   */
  private var form = false
  private var fields: List<EditText> = emptyList()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    page = DetailPageView(this)
    setContentView(page)
    AuthDetailNavigationBarStyle(window).apply { setActive(true) }
    page.observeAuthSafeInsets { left, top, right, bottom ->
      page.setPadding(left, top, right, bottom)
      // scroll is null until body has run, so the safe call skips re-scrolling before the first
      // screen exists.
      scroll?.ensureFocusedInputVisible()
    }
    message("正在读取推荐奖励…")
  }

  override fun onResume() {
    super.onResume()
    visible = true
    if (!form) load()
  }

  override fun onPause() {
    visible = false
    super.onPause()
  }

  override fun onDestroy() {
    scope.cancel()
    super.onDestroy()
  }

  /**
   * Every call replaces column and scroll with new views, so whichever screen called it last owns
   * them. Callers add their views only after calling it.
   */
  private fun body(): FocusedInputAwareScrollView {
    column = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(16), dp(12), dp(16), dp(24))
    }
    return FocusedInputAwareScrollView(this).apply {
      addView(column)
      scroll = this
    }
  }

  private fun text(value: String, title: Boolean = false) = TextView(this).apply {
    text = value
    textSize = if (title) 18f else 15f
    setTextColor(getColor(if (title) R.color.primary_text else R.color.secondary_text))
    setPadding(0, dp(12), 0, dp(12))
    if (title) setTypeface(typeface, Typeface.BOLD)
  }

  /**
   * This replaces the whole page with one line of text and a back action. The error path in load
   * appends a retry button to the column it creates.
   */
  private fun message(value: String) {
    val root = body()
    column.addView(text(value))
    page.showPage("推荐奖励", root, bottomActions = listOf(DetailPageBottomAction("返回", { finish() }, secondary = true)), onBack = { finish() })
  }

  fun load() {
    // A second call while a load runs is ignored, including pager taps and retries.
    if (busy) return
    busy = true
    scope.launch {
      try {
        val container = appContainer(this@ReferralRewardsActivity)
        // The refreshed session is the reference for the identity checks below.
        val session = container.sessionRepository.refreshAccess()
        container.resolveReferralWithdrawals()
        val payload = container.referralApi.center().let { response ->
          val identity = checkNotNull(session.referralCodeIdentity()) { "当前推荐身份不可用" }
          response.copy(code = container.referralCodeRepository.getOrCreate(identity, response))
        }
        val rewardPayload = container.referralApi.rewards(rewardPage)
        val withdrawalPayload = container.referralApi.withdrawals(withdrawalPage)
        // The verified session is read after all network calls, so an account or store switch
        // during them fails the comparison below.
        val current = container.sessionRepository.loadVerifiedSession()
        // The loaded data must belong to the same user and store as both the refreshed and the verified session.
        if (
          payload.userId != session.userId ||
          payload.storeId != session.activeStoreId ||
          current?.userId != payload.userId ||
          current?.activeStoreId != payload.storeId
        ) {
          throw IllegalStateException("账号或店铺已切换，请重新进入")
        }
        // Results that arrive while paused are dropped, and the next onResume reloads.
        if (visible) {
          center = payload
          rewards = rewardPayload
          withdrawals = withdrawalPayload
          render()
        }
      } catch (exception: Exception) {
        // Cancellation from scope.cancel in onDestroy is rethrown so it ends the coroutine instead
        // of showing an error page.
        if (exception is CancellationException) throw exception
        if (visible) {
          message(exception.message ?: "奖励读取失败")
          column.addView(action("重试") { load() })
        }
      } finally {
        // busy is cleared even when results were discarded or the load failed, so retry or the
        // next onResume can run.
        busy = false
      }
    }
  }

  private fun action(title: String, click: () -> Unit) = Button(this).apply {
    text = title
    setTextColor(getColor(R.color.accent))
    setOnClickListener { click() }
  }

  private fun render() {
    // form is cleared first so a later onResume reloads. The page is not drawn when center has not
    // loaded yet.
    form = false
    val value = center ?: return
    val root = body()
    column.addView(text("我的推荐码  ${value.code}", true))
    column.addView(action("复制推荐码") {
      val manager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
      manager.setPrimaryClip(ClipData.newPlainText("推荐码", value.code))
      Toast.makeText(this, "推荐码已复制", Toast.LENGTH_SHORT).show()
    })
    column.addView(text("现金奖励", true))
    column.addView(
      text(
        "累计获得 ¥${value.cash.earned}\n可提现 ¥${value.cash.available}\n" +
          "审核中 ¥${value.cash.frozen}\n已打款 ¥${value.cash.paid}",
      ),
    )
    // The amount string is parsed as BigDecimal. If it cannot be parsed or is not positive, the
    // button is hidden. For example, "0.00" gives signum 0 and no button, while "12.50" shows it.
    val available = value.cash.available.toBigDecimalOrNull()
    if (available != null && available.signum() > 0) {
      column.addView(
        action(if (value.withdrawalReady) "申请提现" else "提现配置待完善") {
          if (value.withdrawalReady) showWithdrawal()
        },
      )
    }
    column.addView(text("推荐规则", true))
    value.rules.forEach { column.addView(text(it)) }
    column.addView(text("推荐历史", true))
    rewards?.items.orEmpty().forEach { item ->
      column.addView(
        text(
          "${item.storeName}\n有效客户 ${item.customerCount}/${item.threshold} · " +
            state(item.state) + "\n${item.reason}",
        ),
      )
    }
    if (rewards?.items.isNullOrEmpty()) column.addView(text("暂无推荐记录"))
    // The callback sets this list's page and reloads all three requests, while the other list
    // keeps its own page.
    pager(rewardPage, rewards?.total ?: 0L) { rewardPage = it; load() }
    column.addView(text("提现记录", true))
    withdrawals?.items.orEmpty().forEach { item ->
      column.addView(
        text(
          "¥${item.amount} · ${state(item.state)}\n" +
            "银行卡尾号 ${item.bankLastFour}\n${item.reason}",
        ),
      )
    }
    if (withdrawals?.items.isNullOrEmpty()) column.addView(text("暂无提现记录"))
    pager(withdrawalPage, withdrawals?.total ?: 0L) { withdrawalPage = it; load() }
    page.showPage("推荐奖励", root, bottomActions = listOf(DetailPageBottomAction("返回", { finish() }, secondary = true)), onBack = { finish() })
  }

  private fun pager(current: Int, total: Long, change: (Int) -> Unit) {
    // 20 items per page, at least one page.
    val count = maxOf(1L, (total + 19) / 20)
    column.addView(LinearLayout(this).apply {
      // The buttons are disabled at the ends, and the click lambdas check the bounds again.
      addView(action("上一页") { if (current > 1) change(current - 1) }.apply { isEnabled = current > 1 })
      addView(text("$current/$count"))
      addView(action("下一页") { if (current < count) change(current + 1) }.apply { isEnabled = current < count })
    })
  }

  private fun showWithdrawal() {
    if (busy) return
    form = true
    requestId = UUID.randomUUID().toString()
    val value = center ?: return
    val root = body()
    column.addView(text("申请提现 ¥${value.cash.available}", true))
    column.addView(text("平台审核通过后人工打款，请核对收款信息。"))
    // The fields are ordered card number, holder name, bank name, and submitWithdrawal reads them
    // by index.
    fields = listOf("银行卡号", "开户名", "开户行").mapIndexed { index, label ->
      column.addView(text(label))
      EditText(this).apply {
        hint = label
        inputType = if (index == 0) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT
        isSingleLine = true
        tag = "withdrawal.$index"
        column.addView(this, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(54)))
      }
    }
    val feedback = text("").apply { setTextColor(getColor(R.color.action_stop)) }
    column.addView(feedback)
    page.showPage(
      "申请提现",
      root,
      bottomActions = listOf(
        DetailPageBottomAction("取消", { render() }, secondary = true),
        DetailPageBottomAction("确认", { submitWithdrawal(feedback) }, primary = true),
      ),
      onBack = { render() },
    )
  }

  private fun submitWithdrawal(feedback: TextView) {
    if (busy) return
    val value = center ?: return
    val account = fields[0].text.toString().trim()
    val name = fields[1].text.toString().trim()
    val bank = fields[2].text.toString().trim()
    // After trimming, the card number must be 8 to 32 digits only, so "6222 0000" fails on the
    // inner space. The name and bank must not be blank.
    if (!account.matches(Regex("[0-9]{8,32}")) || name.isBlank() || bank.isBlank()) {
      feedback.text = "请填写正确的银行卡号、开户名和开户行"
      // Focus moves to the first blank field. If every field is filled and only the card number is
      // malformed, focus does not move.
      fields.firstOrNull { it.text.isBlank() }?.requestFocus()
      scroll?.ensureFocusedInputVisible()
      return
    }
    busy = true
    scope.launch {
      var reloading = false
      try {
        val session = appContainer(this@ReferralRewardsActivity).sessionRepository.refreshAccess()
        // The freshly refreshed session is compared with the identity the loaded center belonged
        // to, so a request is not sent under a different account or store.
        if (session.userId != value.userId || session.activeStoreId != value.storeId) {
          throw IllegalStateException("账号或店铺已切换，请返回重新进入")
        }
        val response = appContainer(this@ReferralRewardsActivity).referralApi.withdraw(
          StaffWithdrawalRequest(
            clientRequestId = requestId,
            expectedVersion = value.cash.version,
            bankAccount = account,
            accountName = name,
            bankName = bank,
          ),
        )
        // The receipt must belong to this user and this request.
        if (response.userId != value.userId || response.clientRequestId != requestId) {
          throw IllegalStateException("提现回执归属不一致，请刷新核实")
        }
        fields.forEach { it.text.clear() }
        form = false
        // busy is cleared before load because load returns early while busy is true.
        busy = false
        load()
        reloading = true
      } catch (exception: Exception) {
        if (exception is CancellationException) throw exception
        // On failure the form stays open with the same requestId, so pressing confirm again
        // resends that id.
        feedback.text = exception.message ?: "结果尚未确认，请联网后重试"
      } finally {
        // Once the reload has started, it owns busy and clears it when it ends.
        if (!reloading) busy = false
      }
    }
  }

  /**
   * Unknown states are shown as the raw string. PENDING_REVIEW and PENDING share one label.
   */
  private fun state(value: String): String =
    mapOf(
      "REGISTERED" to "待达标",
      "PENDING_REVIEW" to "待审核",
      "APPROVED" to "已通过",
      "REJECTED" to "已拒绝",
      "PENDING" to "待审核",
      "PAID" to "已打款",
    )[value] ?: value

  /**
   * This rounds to the nearest pixel. For example, 12 at density 2.625 gives 31.5 + 0.5 = 32.
   */
  private fun dp(value: Int): Int = (value * resources.displayMetrics.density + .5f).toInt()
}
