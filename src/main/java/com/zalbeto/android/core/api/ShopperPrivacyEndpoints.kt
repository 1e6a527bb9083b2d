/*
 * Posts a shopper privacy request to the "privacy" path through ApiClient, serialized as a Gson
 * JSON tree, and returns the parsed ApiResponse wrapped in Try.
 */
package com.zalbeto.android.core.api

import com.zalbeto.android.core.model.ApiResponse
import com.zalbeto.android.core.model.ShopperPrivacyRequest
import arrow.core.Try
import com.google.gson.Gson

/**
 * All endpoints dealing with Shopper privacy requests
 */
class ShopperPrivacyEndpoints(private val client: ApiClient) {
    fun sendPrivacyRequest(privacyRequest: ShopperPrivacyRequest): Try<ApiResponse> {
        return client.post(Gson().toJsonTree(privacyRequest), "privacy", ApiResponse::class.java)
    }
}
