package com.zalbeto.android.core.model

/**
 * The body posted to the backend's privacy endpoint: the shopper, the answer and when it was given.
 */
data class ShopperPrivacyRequest(
    val shopper: Shopper,
    val option: PrivacyOption,
    val dateTime: DateTime
)
