/*
 * Pins two plain rules with no Android setup. LogLevel.fromNameOrOff reads a stored name back and
 * turns null or an unknown name into OFF. The ZalbetoState machine, folded over SdkActions,
 * changes state only on actions that apply to its current state.
 */
package com.zalbeto.android.core

import com.zalbeto.android.core.model.SdkAction
import com.zalbeto.android.core.model.ZalbetoState
import org.junit.Assert.assertEquals
import org.junit.Test

class RulesTest {

    @Test
    fun aStoredLogLevelNameIsReadBackAndAnythingElseIsOff() {
        assertEquals(LogLevel.WARN, LogLevel.fromNameOrOff("WARN"))
        assertEquals(LogLevel.OFF, LogLevel.fromNameOrOff(null))
        assertEquals(LogLevel.OFF, LogLevel.fromNameOrOff("VERBOSE"))
    }

    @Test
    fun theStateMachineMovesOnlyOnItsActions() {
        // runningFold keeps the initial READY, so 8 actions give 9 states. JOBS_STARTED leaves
        // READY as it is, START_CALLED moves to STARTED and a second START_CALLED does nothing.
        // JOBS_STARTED then gives RUNNING, JOBS_STOPPED returns to STARTED and STOP_CALLED to
        // READY.
        val steps = listOf(SdkAction.JOBS_STARTED, SdkAction.START_CALLED, SdkAction.START_CALLED, SdkAction.JOBS_STARTED,
            SdkAction.START_CALLED, SdkAction.JOBS_STOPPED, SdkAction.JOBS_STARTED, SdkAction.STOP_CALLED)
            .runningFold(ZalbetoState.initial) { state, action -> state next action }
        assertEquals(listOf(ZalbetoState.READY, ZalbetoState.READY, ZalbetoState.STARTED, ZalbetoState.STARTED, ZalbetoState.RUNNING,
            ZalbetoState.RUNNING, ZalbetoState.STARTED, ZalbetoState.RUNNING, ZalbetoState.READY), steps)
    }
}
