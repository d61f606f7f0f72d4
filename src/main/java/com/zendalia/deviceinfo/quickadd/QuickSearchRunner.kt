/*
 * Loads one page of quick-pick customer matches into the dialog. The ticket is compared with
 * dialog.generation so stale results and errors are dropped. Only the current search clears
 * loading and re-renders.
 */
package com.zendalia.deviceinfo.quickadd

import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.QuickMatchPage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive

// An empty term with nearby enabled lists customers near the device; otherwise a debounced text search runs.
internal suspend fun runQuickSearch(scope:CoroutineScope,dialog:BusinessQuickPickerDialog,term:String,next:Boolean,token:String,ticket:Int){try{val nearby=term.isEmpty()&&dialog.nearbyEnabled
// If the search is cancelled after the location lookup, it stops here before any request is sent.
val page=if(nearby){val location=dialog.nearbyLocation();scope.ensureActive()
// Without a location, a prompt replaces the results. Only fresh text searches wait 220 ms, so
// cancelling during that wait drops them before any request.
if(location!=null)dialog.repository.api.nearbyQuickMatches(dialog.type.name,location.latitude,location.longitude).also{require(it.mode=="nearby"&&it.items.size<=5&&it.nextCursor.isEmpty())}else{dialog.feedback.text="请输入客户名称搜索或添加";dialog.feedback.tag="read-error";dialog.feedback.setOnClickListener{if(!dialog.busy&&dialog.retry==null)dialog.search()};return}}else{if(!next)delay(220);dialog.shipmentSearch?.invoke(term,token)?:dialog.repository.api.quickMatches(dialog.type.name,term,token)}
// If require fails, control falls into the error path, which shows a tappable retry message.
scope.ensureActive();if(dialog.generation==ticket&&dialog.isShowing&&dialog.repository.activeAccountId==dialog.account&&dialog.repository.expectedStoreId==dialog.store){require(page.storeId==dialog.store&&page.userId==dialog.account&&page.customerType==dialog.type.name&&page.query==term)
// Paging appends and keeps the first copy of each customerId, so A,B plus B,C gives A,B,C. A 409
// while paging restarts a fresh search.
if(dialog.query.trim()!=term)return@runQuickSearch;dialog.items=(if(next)dialog.items+page.items else page.items).distinctBy{it.customerId};dialog.total=page.total;dialog.cursor=page.nextCursor;if(dialog.feedback.tag=="read-error"){dialog.feedback.text="";dialog.feedback.tag=null}}
}catch(e:CancellationException){throw e}catch(e:Exception){if(dialog.generation!=ticket)return@runQuickSearch;if(next&&e is ApiException&&e.statusCode==409)return@runQuickSearch dialog.search();dialog.feedback.text="${e.message?:"搜索失败"} · 点此重试";dialog.feedback.tag="read-error";dialog.feedback.setOnClickListener{if(!dialog.busy&&dialog.retry==null)dialog.search(next&&dialog.cursor.isNotEmpty())}}finally{if(scope.isActive&&dialog.generation==ticket){dialog.loading=false;dialog.render()}}}
