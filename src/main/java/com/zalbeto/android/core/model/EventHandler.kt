package com.zalbeto.android.core.model

/**
 * One step of the SDK's state machine; [ZalbetoState] implements it.
 */
interface EventHandler {
    fun next(sdkAction: SdkAction): ZalbetoState
}
