/*
 * Inputs to ZalbetoStateHolder.handleAction, which steps the state with next.
 */
package com.zalbeto.android.core.model

/**
 * What moves the SDK from one [ZalbetoState] to the next.
 */
enum class SdkAction {
    START_CALLED, JOBS_STARTED, JOBS_STOPPED, STOP_CALLED
}
