/*
 * Posts an Event, converted to a Gson JSON tree, to the event endpoint and parses the reply as an
 * ApiResponse.
 */
package com.zalbeto.android.core.api

import com.zalbeto.android.core.model.ApiResponse
import com.zalbeto.android.core.model.Event
import arrow.core.Try
import com.google.gson.Gson

class EventApiEndpoints(private val client: ApiClient) {
    fun sendEvent(event: Event): Try<ApiResponse> {
        val json = Gson().toJsonTree(event)
        return client.post(json, "event", ApiResponse::class.java)
    }
}
