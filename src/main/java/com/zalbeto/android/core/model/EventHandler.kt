package com.zalbeto.android.core.model

/**
 * Private, so it can be implemented only within this file.
 */
private interface EventHandler {
    fun next(sdkAction: SdkAction): ZalbetoState
}
