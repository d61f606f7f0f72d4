/*
 * Shows a delivery's payment collection details. open loads the payment display options and lists
 * them in a chooser sheet. show re-checks the picked option and displays it as text or as a QR
 * image in a preview sheet. Both launch on the owner's scope, keep their job in opening, mark the
 * card as submitting while they run, and call verify around each suspending load so a changed
 * session, store, tab or pending collection aborts with a toast. pause raises generation, which
 * drops results from loads still in flight, cancels the job and dismisses both sheets.
 */
package com.zendalia.deviceinfo

import android.widget.Toast
import com.zendalia.deviceinfo.data.DeliveryPaymentDisplayOption
import com.zendalia.deviceinfo.data.paymentDisplayOptions
import com.zendalia.deviceinfo.ui.DeliveryCollectionCard
import com.zendalia.deviceinfo.ui.DeliveryCollectionMethod
import com.zendalia.deviceinfo.ui.DeliveryCollectionMethodSheet
import com.zendalia.deviceinfo.ui.DeliveryReceiptOption
import com.zendalia.deviceinfo.ui.PurchaseCustomerPaymentPreviewSheet
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

internal class DeliveryPaymentDisplayController(
    private val owner: CustomerDeliveryWorklistCoordinator
) {
    private val chooser by lazy { DeliveryCollectionMethodSheet(owner.context) }
    private val preview by lazy {
        PurchaseCustomerPaymentPreviewSheet(
            owner.context,
            owner.onBottomSafeAreaVisibilityChanged,
            owner.showMessage
        )
    }
    /**
     * Most recent launched job; open will not start while it is active, and pause cancels it.
     */
    private var opening: Job? = null

    // Bumped on pause so that loads still in flight do not show their result.
    private var generation = 0L

    fun open(card: DeliveryCollectionCard) {
        // Ignores taps while a previous load is running or the owner reports another operation, so
        // only one load runs at a time.
        if (opening?.isActive == true || owner.operationRunning) return
        // Snapshot of generation; if pause runs during the loads, the two differ and the chooser
        // is never shown.
        val group = generation
        opening = owner.scope.launch {
            owner.pageView.setCollectionSubmitting(card.collectionKey, true)
            try {
                verify(card)
                val options = owner.paymentRepository.load().paymentDisplayOptions()
                // Checked again because the load suspends, and the account, tab or card may change
                // meanwhile.
                verify(card)
                if (group != generation) return@launch
                // The chooser returns only a key, which is looked up in the options loaded here; a
                // key that matches nothing does nothing.
                chooser.showDisplayChoices(
                    card,
                    options.map { option ->
                        DeliveryReceiptOption(
                            option.optionKey,
                            option.name,
                            when (option.method.type) {
                                "WECHAT" -> DeliveryCollectionMethod.WECHAT
                                "ALIPAY" -> DeliveryCollectionMethod.ALIPAY
                                else -> DeliveryCollectionMethod.OTHER
                            },
                            option.identity
                        )
                    }
                ) { optionKey -> options.firstOrNull { it.optionKey == optionKey }?.let { show(card, it) } }
            } catch (error: CancellationException) {
                // Rethrown so a cancellation from pause ends the coroutine quietly instead of
                // showing a toast.
                throw error
            } catch (error: Exception) {
                // Any other failure, including verify's IllegalStateException, is shown with its
                // own message or the fallback text.
                message(error.message ?: "收款资料读取失败，请重试")
            } finally {
                // The flag is cleared only while the view is still attached to the window.
                if (owner.pageView.isAttachedToWindow) owner.pageView.setCollectionSubmitting(card.collectionKey, false)
            }
        }
    }

    private fun show(card: DeliveryCollectionCard, original: DeliveryPaymentDisplayOption) {
        val group = generation
        opening = owner.scope.launch {
            owner.pageView.setCollectionSubmitting(card.collectionKey, true)
            try {
                verify(card)
                val latest = owner.paymentRepository.load().paymentDisplayOptions()
                // The option is matched by identity, and it must still equal the picked one, so
                // any change since the chooser opened forces a new choice.
                val option = latest.firstOrNull { it.identity == original.identity }
                    ?: throw IllegalArgumentException("收款资料已更新，请重新选择")
                if (option != original) throw IllegalStateException("收款资料已更新，请重新选择")
                // Text options need no image, so they skip QR preparation and loading.
                if (option.isText) {
                    verify(card)
                    if (group != generation) return@launch
                    preview.showText(
                        option.name,
                        option.method.paymentInformation
                    )
                    return@launch
                }
                val container = (owner.context.applicationContext as ZendaLiaApplication).appContainer
                val ready = container.viewedImageRepository.preparePaymentQr(
                    owner.activeAccountId,
                    owner.activeStoreId,
                    option.method.qrImage()
                )
                if (!ready) throw IllegalStateException("收款码读取或核验失败，请重试")
                val bitmap = container.viewedImageRepository.loadPaymentQr(
                    owner.activeAccountId,
                    owner.activeStoreId,
                    option.method.qrImage()
                ) ?: throw IllegalArgumentException("收款码无法显示")
                // Preparing and loading the QR image can take a while, so the options are reloaded
                // and compared once more right before display.
                val current = owner.paymentRepository.load().paymentDisplayOptions()
                    .firstOrNull { it.identity == option.identity }
                if (current != option) throw IllegalStateException("收款资料已更新，请重新选择")
                verify(card)
                if (group != generation) return@launch
                preview.showQrCode(option.name, option.method.qrPublicUrl, preparedBitmap = bitmap, displayCollection = true) {
                    message("收款码无法显示")
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                message(error.message ?: "收款资料读取失败，请重试")
            } finally {
                if (owner.pageView.isAttachedToWindow) owner.pageView.setCollectionSubmitting(card.collectionKey, false)
            }
        }
    }

    /**
     * Throws instead of returning a flag, so the caller's catch turns any mismatch into a toast. A
     * missing session fails the first check.
     */
    private suspend fun verify(card: DeliveryCollectionCard? = null) {
        val snapshot = (owner.context.applicationContext as ZendaLiaApplication)
            .appContainer.sessionRepository.loadVerifiedSession()
        if (snapshot?.userId != owner.activeAccountId ||
            snapshot.activeStoreId != owner.activeStoreId ||
            !owner.pageView.isAttachedToWindow ||
            owner.pageView.selectedPageTab != "PENDING_PAYMENT"
        ) {
            throw IllegalStateException("账号或店铺已变化，请重新打开")
        }
        // When a card is given, its collectionKey and version must still be pending, so an edited
        // or already collected entry is rejected.
        if (card != null && !owner.pageView.deliveryListSection.hasPendingCollection(
                card.collectionKey,
                card.version
            )
        ) throw IllegalStateException("待收款已更新，请刷新后重试")
    }

    fun pause() {
        // Raised before cancelling, so a coroutine that reaches its generation check without being
        // cancelled still skips showing a sheet.
        generation += 1
        opening?.cancel()
        chooser.dismiss()
        preview.dismiss()
    }

    private fun message(text: String) {
        Toast.makeText(owner.context, text, Toast.LENGTH_LONG).show()
    }
}
