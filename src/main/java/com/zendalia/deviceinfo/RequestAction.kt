/*
 * Runs a suspending request. On failure, and again afterwards, it acts only while operation still
 * equals generation, so a request that a newer one has replaced stays silent.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.network.ApiException
import java.util.concurrent.CancellationException

internal suspend fun EmployeeTaskHistoryActivity.requestAction(block: suspend () -> Unit, operation: Int) {
        try {
                            block()
                        } catch (exception: Exception) {
                            // Rethrown so that coroutine cancellation is never shown as a load
                            // error.
                            if (exception is CancellationException) throw exception
                            if (operation == generation) {
                                // Uses the ApiException message first, then a message that starts
                                // with 请 or 账号, then the fixed fallback.
                                val message = (
                                    exception as? ApiException
                                    )?.message ?: exception.message?.takeIf { it.startsWith("请") || it.startsWith("账号") }
                                    ?: "数据读取失败，请联网后点击右上角刷新重试"
                                showContent(views.message(message), false)
                            }
                        } finally {
                            // Runs on success and on error alike; on the LIST screen it posts
                            // loadMore() to body.
                            if (operation == generation && screen == "LIST") body?.post { loadMore() }
                        }
                    }
