/*
 * Immutable placement and text style for one poster template, built from the layout JSON.
 */
package com.zendalia.deviceinfo.ui

import android.graphics.RectF

data class InvitationPosterTemplate(
    val id: Int,
    val asset: String,
    val qr: RectF,
    val code: RectF,
    val fontSize: Float,
    val color: Int,
    val centered: Boolean,
    val rotation: Float,
    val pivotX: Float,
    val pivotY: Float
)
