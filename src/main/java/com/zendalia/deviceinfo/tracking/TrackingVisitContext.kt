/*
 * The business visit a tracking record belongs to, as the server fills it in; the app reads no
 * field of it.
 */
package com.zendalia.deviceinfo.tracking

import kotlinx.serialization.Serializable

@Serializable
class TrackingVisitContext
