/*
 * A three-state machine driven by SdkAction events. READY moves to STARTED on START_CALLED,
 * STARTED and RUNNING switch as jobs start and stop, and STOP_CALLED returns either one to READY.
 */
package com.zalbeto.android.core.model

enum class ZalbetoState(
    private val onNext: (SdkAction) -> ZalbetoState? = { null }) : EventHandler {
    READY(onNext = {
        when (it) {
            SdkAction.START_CALLED -> STARTED
            else -> null
        }
    }), STARTED(onNext = {
        when (it) {
            SdkAction.JOBS_STARTED -> RUNNING
            SdkAction.STOP_CALLED -> READY
            else -> null
        }
    }), RUNNING(onNext = {
        when (it) {
            SdkAction.JOBS_STOPPED -> STARTED
            SdkAction.STOP_CALLED -> READY
            else -> null
        }
    });

    companion object {
        val initial: ZalbetoState = READY
    }

    // Actions a state does not handle give null, so the current state is kept instead of failing.
    override infix fun next(sdkAction: SdkAction): ZalbetoState = onNext(sdkAction) ?: this
}
