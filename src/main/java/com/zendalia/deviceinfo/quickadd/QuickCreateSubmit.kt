package com.zendalia.deviceinfo.quickadd

import com.zendalia.deviceinfo.data.network.QuickCreateInput
import kotlin.jvm.internal.Ref

// Passes whether this input was already sent once, then checks the receipt echoes the request.
internal suspend fun submitQuickCreate(sent:Ref.BooleanRef,dialog:BusinessQuickPickerDialog,input:QuickCreateInput,value:String){val armed=sent.element;sent.element=true;dialog.repository.api.createQuick(input,armed).run{require(storeId==dialog.store&&userId==dialog.account&&customerType==dialog.type.name&&name==value&&customerId.isNotEmpty())}}
