/*
 * GDPROptOut makes checkOptIn report RevokedOptIn; the other option counts as accepted.
 */
package com.zalbeto.android.core.model

/**
 * The shopper's answer to the GDPR question.
 */
enum class PrivacyOption {
    GDPROptIn, GDPROptOut
}
