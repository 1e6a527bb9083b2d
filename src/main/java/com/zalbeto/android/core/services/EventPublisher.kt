/*
 * Builds one Event from the rows stored after the publish mark and posts it; RepoService supplies
 * both the rows and the mark, and EventPublishJob calls publish once per run.
 */
package com.zalbeto.android.core.services

import arrow.core.Try
import com.zalbeto.android.core.api.EventApiEndpoints
import com.zalbeto.android.core.model.ApiResponse
import com.zalbeto.android.core.model.BeaconEntity
import com.zalbeto.android.core.model.Device
import com.zalbeto.android.core.model.Event
import com.zalbeto.android.core.model.Shopper
import com.zalbeto.android.core.model.ZalbetoConfiguration

class EventPublisher(
    private val config: ZalbetoConfiguration,
    private val repoService: RepoService,
    private val endpoints: EventApiEndpoints
) {

    /**
     * Sends the data stored since the last successful publish, each kind up to its send limit.
     * Only a success moves the mark, so data that failed to go out is sent next time.
     */
    fun publish(device: Device, shopper: Shopper): Try<ApiResponse> {
        // The first publish sees Long.MIN_VALUE, so every stored row is later than the mark.
        val after = repoService.lastPublishedAt()
        val gateways = repoService.gatewaysAfter(after, config.gatewaysSendLimit())
        val beacons = repoService.beaconsAfter(after, config.beaconsSendLimit())
        val dealActions = repoService.dealActionsAfter(after, config.dealActionsSendLimit())
        val locations = repoService.locationsAfter(after, config.locationSendLimit())
        // The new mark is the newest time across all four kinds, or the old mark when nothing was
        // found. In JobsTest, rows at now−10 and now with a gateway limit of 1 send one gateway
        // and two of each other kind. The mark becomes now, so the next run sends none.
        val newest = (gateways.map { it.visibleAt } + beacons.map { it.startedAt } +
            dealActions.map { it.startedAt } + locations.map { it.startedAt }).maxOrNull() ?: after

        // Beacon rows are converted by BeaconEntity.toBeaconsList before they go into the body.
        val event = Event(device, shopper, gateways, BeaconEntity.toBeaconsList(beacons), dealActions, locations)
        return endpoints.sendEvent(event).map { response ->
            repoService.setLastPublishedAt(newest)
            response
        }
    }
}
