/*
 * Wraps a DeliveryNumberDrawer around a receipt form's received, amount and returned inputs. The
 * drawer's selection callback keeps the form's highlights matched to the selected input. When the
 * built-in keyboard is enabled, that callback also focuses the input and hides the system
 * keyboard.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import com.zendalia.deviceinfo.R

internal class PurchaseReceiptKeyboard(
    context: Context,
    private val ui: PurchaseReceiptFormViews,
    private val received: EditText,
    private val amount: EditText,
    private val returned: EditText,
    availableInputs: () -> List<EditText>,
    onVisibilityChanged: () -> Unit,
    onInputSelected: () -> Unit = {},
) {
    val drawer: DeliveryNumberDrawer
    // Mirrors the last value passed to configure and is false until then, so selection neither
    // takes focus nor hides the system keyboard.
    private var enabled = false
    init { drawer = DeliveryNumberDrawer(context,listOf(received,returned,amount),{input->context.getString(when(input){received->R.string.purchase_receipt_compact_received;returned->R.string.purchase_receipt_compact_returned;else->R.string.purchase_receipt_compact_paid})},{input->
            if(input!=null)onInputSelected()
            // Every input is repainted on each selection, so a null selection clears all
            // highlights.
            listOf(received,amount,returned).forEach{ui.highlightNumberInput(it,it===input,enabled)}
            // The built-in keyboard replaces the system one for the selected input.
            if(input!=null && enabled){if(!input.hasFocus())input.requestFocus()
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(input.windowToken,0)
            }
        },onVisibilityChanged,setOf(received,returned),{if(it===amount)"元" else if(it===returned)"个" else "箱"},availableInputs=availableInputs) }
    // Switching modes also clears any error shown on the three inputs.
    fun configure(value:Boolean){enabled=value;drawer.setBuiltInKeyboardEnabled(value);listOf(received,amount,returned).forEach{it.error=null;ui.highlightNumberInput(it,false,value)}}
    // The open callback only opens the drawer on that input while the built-in keyboard is
    // enabled.
    fun showWarning(input:EditText,message:String)=showPurchaseInputWarning(input,message,{if(enabled)drawer.open(input)},input::requestLayout)
}
