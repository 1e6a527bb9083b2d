package com.zalbeto.android.core.services

/**
 * What the stored GDPR response says about the current shopper.
 */
sealed class CheckOptInResult {
    /** The current shopper opted in. */
    object AcceptedOptIn : CheckOptInResult()
    /** The response was given under another ad id. */
    object AdIdChangedOptIn : CheckOptInResult()
    /** The current shopper opted out. */
    object RevokedOptIn : CheckOptInResult()
    /** No response is stored. */
    object NoPermissions : CheckOptInResult()
}
