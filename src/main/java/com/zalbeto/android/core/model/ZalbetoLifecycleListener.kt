/*
 * Declares a callback that receives a Context and a ZalbetoStoppedReason after an unexpected stop.
 */
package com.zalbeto.android.core.model

import android.content.Context

interface ZalbetoLifecycleListener {
    fun onUnexpectedStop(context: Context, reason: ZalbetoStoppedReason)
}
