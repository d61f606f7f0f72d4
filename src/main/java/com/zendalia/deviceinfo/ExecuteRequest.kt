/*
 * Runs one suspend request for the activity and reports the outcome to the content view and an
 * optional failure callback. Busy flags are always cleared afterwards.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.network.ApiException

import java.util.concurrent.CancellationException

private suspend fun ServicePointActivity.execute(
        action: suspend () -> Unit,
        uncertainMessage: String?,
        onFailure: ((String) -> Unit)?,
        retryMessage: String
    ) {
        try {
            action()
            content.showError("")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Because && binds before ||, the plain error path covers a non-5xx ApiException
            // outside the listed codes, or any error when uncertainMessage is null. For example, a
            // 503 with a non-null uncertainMessage goes to the else branch.
            if (error is ApiException && error.statusCode < 500 && error.code !in setOf("CLIENT_REQUEST_PROCESSING", "CLIENT_REQUEST_UNKNOWN", "INVALID_RESPONSE") || uncertainMessage == null) {
                val message = "${error.message ?: "网络暂不可用"}。${if (onFailure != null) "请点击“刷新支付结果”重试。" else retryMessage}"
                content.showError(message); onFailure?.invoke(message)
            } else {
                content.showError(uncertainMessage); onFailure?.invoke(uncertainMessage); detectIssues()
            }
        } finally {
            // View updates are skipped once the activity is finishing or destroyed.
            busy = false; sheet.setBusy(false)
            if (!isFinishing && !isDestroyed) { content.setBusy(false); render() }
        }
    }
