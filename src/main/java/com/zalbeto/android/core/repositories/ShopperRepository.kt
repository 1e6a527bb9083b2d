/*
 * Works out the shopper from the manifest's ad id override or from Google's advertising id.
 * RepoService.shopper calls it on every EventPublishJob run, without caching. The override path
 * never touches Google's client, which is how the tests and the example avoid it.
 */
package com.zalbeto.android.core.repositories

import android.content.Context
import arrow.core.None
import arrow.core.Option
import arrow.core.Some
import arrow.core.Try
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.zalbeto.android.core.model.Shopper
import com.zalbeto.android.core.model.ZalbetoConfiguration
import com.zalbeto.android.core.services.ZalbetoLogger
import java.util.UUID

class ShopperRepository(private val config: ZalbetoConfiguration, private val logger: ZalbetoLogger) {

    /**
     * The ad id set in the manifest wins; else Google's advertising id, with its limit-ad-tracking
     * flag. None when neither can be had. Google's lookup blocks, so this must not run on the main
     * thread.
     */
    fun findShopper(ctx: Context): Option<Shopper> = when (val adId = config.overrideGoogleAdId()) {
        is Some -> Some(Shopper(adId.t))
        is None -> Try {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(ctx)
            // UUID.fromString throws on an id that is not a UUID. Try catches that like any lookup
            // failure, and it becomes None below.
            Shopper(UUID.fromString(info.id), info.isLimitAdTrackingEnabled)
        }.fold({ t ->
            logger.w(TAG, "Unable to read the advertising id", t)
            // None makes EventPublishJob fail that run with a warning of its own.
            None
        }, { Some(it) })
    }

    companion object {
        private const val TAG = "ShopperRepository"
    }
}
