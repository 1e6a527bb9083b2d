/*
 * EventPublishJob maps each non-accepted opt-in check to one of these.
 */
package com.zalbeto.android.core.model

/**
 * Why the SDK did not start, or stopped without being asked to.
 */
enum class ZalbetoStoppedReason {
    AD_ID_CHANGED, GDPR_PERMISSION_MISSING, GDPR_PERMISSION_REVOKED
}
