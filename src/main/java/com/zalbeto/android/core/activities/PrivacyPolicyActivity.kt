/*
 * Activity that only inflates the SDK's privacy-policy layout, so the shown text comes from that
 * layout and not from code.
 */
package com.zalbeto.android.core.activities

import android.app.Activity
import android.os.Bundle
import com.zalbeto.android.core.R

/**
 * Shows the SDK's privacy policy.
 */
class PrivacyPolicyActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.zalbeto_activity_privacy_policy)
    }
}
