/*
 * Handles a group spinner selection by storing the chosen option in a shared reference and calling
 * load. The change's target position is passed only when the category stays the same, and null is
 * passed otherwise.
 */
package com.zendalia.deviceinfo.ui

import android.view.View
import android.widget.AdapterView
import com.zendalia.deviceinfo.data.network.CustomerDeliveryOrderChange
import kotlin.jvm.internal.Ref

class CustomerGroupItemSelectedListener(
  private val usable: List<CustomerEditGroupOption>,
  private val current: Ref.ObjectRef<CustomerEditGroupOption>,
  private val load: (Int?) -> Unit,
  private val change: CustomerDeliveryOrderChange?,
) : AdapterView.OnItemSelectedListener {
  override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    // Positions outside usable are ignored, and neither current nor load is touched.
    if (position !in usable.indices) return
    // The target position is only kept when the selected category does not change.
    val preserve = current.element.categoryId == usable[position].categoryId
    current.element = usable[position]
    load(if (preserve) change?.targetPosition else null)
  }

  override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
