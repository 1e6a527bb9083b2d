/*
 * Fetches an app's configuration JSON, with the app id path-encoded, and turns any failure into
 * None.
 */
package com.zalbeto.android.core.api

import arrow.core.Option
import com.github.kittinunf.fuel.json.FuelJson as Json

class CoreApiEndpoints(private val client: ApiClient) {
    fun getConfigJson(appId: String): Option<Json> = client
            .getJson("app/${URLUtils.encodePathSegment(appId)}/config")
            .toOption()
}
