/*
 * Every decision goes through GDPRRepository.findCurrent, so only the answer it returns counts.
 * savePrivacy stores an answer and synchronizePrivacy schedules PrivacyRequestJob. That job later
 * calls sendCurrentPrivacy, while EventPublishJob consults checkOptIn. sendCurrentPrivacy
 * short-circuits on an answer already synced, making no request. Otherwise it marks the row synced
 * only inside map, that is only when the send succeeded.
 */
package com.zalbeto.android.core.services

import arrow.core.None
import arrow.core.Some
import com.zalbeto.android.core.api.ShopperPrivacyEndpoints
import com.zalbeto.android.core.jobs.PrivacyRequestJob
import com.zalbeto.android.core.model.GDPRQuestionResponse
import com.zalbeto.android.core.model.PrivacyOption
import com.zalbeto.android.core.model.Shopper
import com.zalbeto.android.core.model.ShopperPrivacyRequest
import com.zalbeto.android.core.model.ZalbetoConfiguration
import com.zalbeto.android.core.repositories.GDPRRepository

/**
 * Stores the shopper's GDPR responses, tells what the current one allows, and sends it to the
 * backend.
 */
class GDPRComplianceService(
    private val configuration: ZalbetoConfiguration,
    private val repository: GDPRRepository,
    private val endpoints: ShopperPrivacyEndpoints
) {

    /**
     * Returns the id generated for the stored response.
     */
    fun savePrivacy(response: GDPRQuestionResponse): Long = repository.save(response, Long::class)

    /**
     * The checks run in order. An opt-out given under another ad id reports AdIdChangedOptIn, not
     * RevokedOptIn.
     */
    fun checkOptIn(shopper: Shopper): CheckOptInResult = when (val current = repository.findCurrent()) {
        is None -> CheckOptInResult.NoPermissions
        is Some -> when {
            // The stored hash is compared with the current shopper's, so a reset ad id invalidates
            // an earlier answer.
            current.t.adIdHash != shopper.adIdHash() -> CheckOptInResult.AdIdChangedOptIn
            current.t.option == PrivacyOption.GDPROptOut -> CheckOptInResult.RevokedOptIn
            else -> CheckOptInResult.AcceptedOptIn
        }
    }

    /**
     * Has PrivacyRequestJob send the current response for this shopper.
     */
    fun synchronizePrivacy(shopper: Shopper) {
        // The shopper is captured now into the job's extras; a pending request for the tag is
        // replaced.
        PrivacyRequestJob.schedule(shopper, configuration.privacyBackoffInterval())
    }

    /**
     * Sends the current response when it is not synced yet, and marks it synced. True when nothing
     * is left to send.
     */
    fun sendCurrentPrivacy(shopper: Shopper): Boolean = when (val current = repository.findCurrent()) {
        is None -> true
        is Some -> current.t.synced || endpoints
            .sendPrivacyRequest(ShopperPrivacyRequest(shopper, current.t.option, current.t.dateTime))
            .map { repository.updateSynchronized(current.t.id, true) }
            .isSuccess()
    }
}
