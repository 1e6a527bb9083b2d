/*
 * Reads are volatile and lock-free; handleAction is synchronized, so two actions cannot both step
 * from the same old state and lose one transition.
 */
package com.zalbeto.android.core.services

import com.zalbeto.android.core.model.SdkAction
import com.zalbeto.android.core.model.ZalbetoState

/**
 * Holds the SDK's [ZalbetoState]; actions may come from several threads.
 */
class ZalbetoStateHolder {

    @Volatile
    private var state: ZalbetoState = ZalbetoState.initial

    /** Started, with the jobs not (or no longer) running. */
    val isStarted: Boolean get() = state == ZalbetoState.STARTED

    val isRunning: Boolean get() = state == ZalbetoState.RUNNING

    @Synchronized
    fun handleAction(action: SdkAction) {
        state = state next action
    }
}
