/*
 * Facade over the four event repositories, the shopper lookup and a private preferences file that
 * holds the publish mark. EventPublisher reads rows through the After finders and writes the mark
 * back. Deletions run across all four repositories and log the summed row count. The finders
 * compare with gt, so a row stamped exactly at the mark is not sent again.
 */
package com.zalbeto.android.core.services

import android.content.Context
import arrow.core.Option
import com.zalbeto.android.core.model.BeaconEntity
import com.zalbeto.android.core.model.BeaconEntityType
import com.zalbeto.android.core.model.DateTime
import com.zalbeto.android.core.model.DealAction
import com.zalbeto.android.core.model.DealActionType
import com.zalbeto.android.core.model.Gateway
import com.zalbeto.android.core.model.GatewayType
import com.zalbeto.android.core.model.Location
import com.zalbeto.android.core.model.LocationType
import com.zalbeto.android.core.model.Shopper
import com.zalbeto.android.core.repositories.BeaconRepository
import com.zalbeto.android.core.repositories.DealActionRepository
import com.zalbeto.android.core.repositories.GatewayRepository
import com.zalbeto.android.core.repositories.LocationRepository
import com.zalbeto.android.core.repositories.ShopperRepository

/**
 * The shopper and the stored event data, with the time of the newest data already published.
 */
class RepoService internal constructor(
    private val ctx: Context,
    private val logger: ZalbetoLogger,
    private val gatewayRepository: GatewayRepository,
    private val beaconRepository: BeaconRepository,
    private val dealActionRepository: DealActionRepository,
    private val locationRepository: LocationRepository,
    private val shopperRepository: ShopperRepository
) {

    /**
     * Used only for the deletions, which sum each repository's count; order does not matter.
     */
    private val eventRepositories = listOf(gatewayRepository, beaconRepository, dealActionRepository, locationRepository)

    private fun prefs() = ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Not cached: each call looks the shopper up again and may block, so a changed ad id shows on
     * the next job run.
     */
    fun shopper(): Option<Shopper> = shopperRepository.findShopper(ctx)

    fun deleteAllUserData() {
        val deleted = eventRepositories.sumOf { it.deleteAll() }
        logger.d(TAG, "Deleted $deleted rows of event data")
    }

    fun deleteEventDataOlderThan(last: DateTime) {
        // Every kind is aged by the same cut-off, so the four tables are trimmed together.
        val deleted = eventRepositories.sumOf { it.deleteOlderThan(last) }
        logger.d(TAG, "Deleted $deleted rows of event data older than $last")
    }

    // Each finder gives the newest rows after the given time, at most limit of them.
    fun gatewaysAfter(after: DateTime, limit: Int): List<Gateway> =
        gatewayRepository.findNewestWithFilter(limit, GatewayType.VISIBLE_AT.gt(after))

    fun beaconsAfter(after: DateTime, limit: Int): List<BeaconEntity> =
        beaconRepository.findNewestWithFilter(limit, BeaconEntityType.STARTED_AT.gt(after))

    fun dealActionsAfter(after: DateTime, limit: Int): List<DealAction> =
        dealActionRepository.findNewestWithFilter(limit, DealActionType.STARTED_AT.gt(after))

    fun locationsAfter(after: DateTime, limit: Int): List<Location> =
        locationRepository.findNewestWithFilter(limit, LocationType.STARTED_AT.gt(after))

    /**
     * Long.MIN_VALUE when nothing is stored, so every row is after it.
     */
    fun lastPublishedAt(): DateTime = prefs().getLong(KEY_LAST_PUBLISHED_AT, Long.MIN_VALUE)

    fun setLastPublishedAt(dateTime: DateTime) {
        // apply updates the in-memory preferences at once and writes to disk later, so the next
        // lastPublishedAt already sees the new mark.
        prefs().edit().putLong(KEY_LAST_PUBLISHED_AT, dateTime).apply()
    }

    companion object {
        private const val TAG = "RepoService"
        /**
         * The class's full name, so the preferences file changes if the class is renamed or moved.
         */
        private val PREFERENCES_NAME = RepoService::class.java.canonicalName
        private const val KEY_LAST_PUBLISHED_AT = "last_published_at"
    }
}
