package com.zalbeto.android.core.model

/**
 * Sealed, so a when over BeaconId can be exhaustive without else.
 */
sealed class BeaconId
