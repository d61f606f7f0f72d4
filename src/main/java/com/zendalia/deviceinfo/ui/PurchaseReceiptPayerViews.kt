/*
 * Builds the payer section of a receipt: root holds a title and a payer selector, and a store
 * payment method step starts hidden. bind must run first to attach the payment configuration and
 * the editor callback. update later swaps in a refreshed configuration for the same customer, and
 * render pushes the amount and box count into the method step. The enabled flag gates every
 * selector and method-step action, and the preview sheet shows the last rendered amount.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.zendalia.deviceinfo.R

import java.math.BigDecimal
import java.util.UUID

internal class PurchaseReceiptPayerViews(private val context:Context,private val onChanged:()->Unit,private val onSafeAreaChanged:(Boolean)->Unit,private val parentShowing:()->Boolean) {
    val root:LinearLayout
    val methodStep:PurchaseStorePaymentStepView
    var selected=PurchasePrepaymentPayer.CARRIER
        private set
    private var configuration:PurchasePrepaymentPaymentConfiguration?=null
    private var selectedKey:String?=null
    private var enabled=true
    private var currentAmount="0"
    private var edit:(String)->Unit={}
    private val preview=PurchaseCustomerPaymentPreviewSheet(context,{onSafeAreaChanged(it||parentShowing())},{_,_->})
    private val selector=PurchasePrepaymentPayerSelector(context){if(enabled){selected=it;selectorBind();onChanged()}}
    init {
        root=LinearLayout(context).apply{orientation=LinearLayout.VERTICAL
            addView(TextView(context).apply{setText(R.string.purchase_prepayment_payer_title);textSize=14f;setTextColor(context.getColor(R.color.primary_text))})
            addView(selector,LinearLayout.LayoutParams(-1,-2).apply{topMargin=context.dp(7)})
        }
        // A key that is not a store choice goes to the editor instead of being selected, and the
        // add action edits a fresh random UUID key. A blank qrUrl shows a text preview; otherwise
        // a QR preview opens and shows a toast if the code fails to load.
        methodStep=PurchaseStorePaymentStepView(context,{if(enabled){val item=configuration?.storeChoice(it);if(item==null)edit(it) else {selectedKey=it;onChanged()}}},{if(enabled)edit(UUID.randomUUID().toString())},{if(enabled)edit(it)},{item->if(item.qrUrl.isBlank())preview.showText(item.title,item.information,item.payeeName,currentAmount) else preview.showQrCode(item.title,item.qrUrl,item.payeeName,currentAmount,onImageUnavailable={Toast.makeText(context,"收款码读取失败，请重试",Toast.LENGTH_SHORT).show()})},"本次实付","实收货物","箱").apply{visibility=View.GONE}
    }
    /**
     * Any value but "STORE", including null, restores CARRIER.
     */
    fun restorePayer(payer:String?){selected=if(payer=="STORE")PurchasePrepaymentPayer.STORE else PurchasePrepaymentPayer.CARRIER;setEnabled(enabled)}
    fun bind(config:PurchasePrepaymentPaymentConfiguration,editor:(String)->Unit){configuration=config;edit=editor;selected=PurchasePrepaymentPayer.CARRIER;selectedKey=config.storeChoice(config.preferredMethod)?.key;setEnabled(true)}
    /**
     * Updates for another customer are dropped without calling onChanged.
     */
    fun update(config:PurchasePrepaymentPaymentConfiguration,key:String?=null){if(configuration?.customerId!=config.customerId)return;configuration=config
        // Prefer the requested method, then the current one, then the preferred one.
        selectedKey=config.storeChoice(key)?.key ?: config.storeChoice(selectedKey)?.key ?: config.storeChoice(config.preferredMethod)?.key
        onChanged()}
    fun choice()=configuration?.storeChoice(selectedKey)
    fun defaultChoice()=configuration?.defaultStoreChoice
    fun profileVersion()=configuration?.profileVersion
    /**
     * For example, 12.50 becomes "12.5" and 100.00 becomes "100".
     */
    fun render(amount:BigDecimal,boxes:Int){currentAmount=amount.stripTrailingZeros().toPlainString();methodStep.bind(configuration?.storeChoices().orEmpty(),selectedKey,amount.stripTrailingZeros().toPlainString(),boxes.toString(),enabled)}
    fun setEnabled(value:Boolean){enabled=value;selectorBind()}
    fun dismiss()=preview.dismiss()
    private fun selectorBind():Unit=selector.bind(selected,enabled)
}
