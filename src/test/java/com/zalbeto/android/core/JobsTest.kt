/*
 * Runs the core jobs against the test backend. It checks that a fetched config overrides a
 * manifest value, and that publishing follows the send limits and the mark. It also covers the
 * consent stop path and age-based garbage collection.
 */
package com.zalbeto.android.core

import com.evernote.android.job.Job
import com.google.gson.JsonObject
import com.kizitonwose.time.days
import com.zalbeto.android.core.jobs.ConfigFetchJob
import com.zalbeto.android.core.jobs.EventPublishJob
import com.zalbeto.android.core.jobs.GarbageCollectorJob
import com.zalbeto.android.core.model.Clock
import com.zalbeto.android.core.model.ZalbetoConfiguration
import com.zalbeto.android.core.model.ZalbetoStoppedReason
import org.junit.Assert.assertEquals
import org.junit.Test

class JobsTest : SdkTestSupport() {

    /**
     * Sizes in a fixed order: gateways, beacons, dealActions, locations.
     */
    private fun JsonObject.sizes() = listOf("gateways", "beacons", "dealActions", "locations").map { this[it].asJsonArray.size() }

    @Test
    fun aFetchedConfigValueWinsOverTheManifests() {
        setMetaData("beaconsScanLimit" to 7)
        consentAndStart()
        // No config is stored for APP_ID yet, so the fetch fails and the manifest's 7 stays in
        // effect.
        assertEquals(Job.Result.FAILURE, runJob(ConfigFetchJob.TAG))
        assertEquals(7, ZalbetoConfiguration(ctx).beaconsScanLimit())

        backend.putConfig(APP_ID, """{"beaconsScanLimit": 42}""")
        assertEquals(Job.Result.SUCCESS, runJobAgain(ConfigFetchJob.TAG))
        assertEquals(42, ZalbetoConfiguration(ctx).beaconsScanLimit())
    }

    @Test
    fun storedEventsArePublishedOnceEachKindUpToItsLimit() {
        setMetaData("gatewaysSendLimit" to 1)
        consentAndStart()
        val now = Clock.now()
        storeEventData(now - 10)
        storeEventData(now)

        assertEquals(Job.Result.SUCCESS, runJob(EventPublishJob.TAG))
        val event = backend.events.single()
        // The gateway limit of 1 keeps one gateway; the other kinds send both rows.
        assertEquals(listOf(1, 2, 2, 2), event.sizes())
        // The kept gateway is the newer one, since the finders take the newest rows.
        assertEquals(now, event["gateways"].asJsonArray[0].asJsonObject["visibleAt"].asLong)
        assertEquals(AD_ID, event["shopper"].asJsonObject["adId"].asString)
        assertEquals(APP_ID, event["device"].asJsonObject["appId"].asString)

        assertEquals(Job.Result.SUCCESS, runJobAgain(EventPublishJob.TAG))
        // The mark moved to now, so the second run finds nothing after it.
        assertEquals(listOf(0, 0, 0, 0), backend.events[1].sizes())
    }

    @Test
    fun withoutConsentTheListenerIsToldAndTheSdkPauses() {
        consentAndStart()
        ZalbetoManager.disallowProcessingOfPersonalData(ctx)

        // The run sees RevokedOptIn, notifies the listener and pauses.
        runJob(EventPublishJob.TAG)
        // The listener is heard on the main looper, so it is idled before stops is read.
        idleMainLooper()

        assertEquals(listOf(ZalbetoStoppedReason.GDPR_PERMISSION_REVOKED), stops)
        assertEquals(emptyList<JsonObject>(), backend.events)
        // The pause leaves no job request scheduled.
        assertEquals(emptyList<String>(), scheduledTags())
    }

    @Test
    fun garbageCollectionDeletesOnlyDataOlderThanConfigured() {
        val old = Clock.timeAgo(8.days)
        val recent = Clock.timeAgo(6.days)
        storeEventData(old)
        storeEventData(recent)
        // The data is stored before start, so collection works on rows that already exist.
        consentAndStart()

        assertEquals(Job.Result.SUCCESS, runJob(GarbageCollectorJob.TAG))
        // Only the six-day-old rows remain, in each of the four kinds.
        assertEquals(List(4) { listOf(recent) }, storedEventTimes())
    }
}
