/*
 * Checks through Robolectric that ZalbetoManager.showPrivacyPolicy starts PrivacyPolicyActivity.
 * The first test launches it from an activity, then builds the activity from the captured intent
 * and expects its text view to show the policy string. The second launches it from the application
 * context and expects the new-task flag as well.
 */
package com.zalbeto.android.core

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.zalbeto.android.core.activities.PrivacyPolicyActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivacyPolicyActivityTest {

    @Test
    fun showPrivacyPolicyOpensTheActivityWithThePolicyText() {
        // setup() takes this plain host activity through create, start and resume, so it can start
        // other activities.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ZalbetoManager.showPrivacyPolicy(host)

        // nextStartedActivity hands back the start request the host recorded, so the manager's
        // intent is read without launching anything.
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(PrivacyPolicyActivity::class.java.name, intent.component!!.className)

        // Building from the captured intent carries over whatever extras the manager put on it, so
        // the layout is checked as that start would show it.
        val activity = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, intent).setup().get()
        val text = activity.findViewById<TextView>(R.id.zalbeto_privacy_policy_text)
        assertEquals(activity.getString(R.string.zalbeto_privacy_policy), text.text.toString())
        assertEquals(View.VISIBLE, text.visibility)
    }

    @Test
    fun showPrivacyPolicyFromTheApplicationContextStartsItInANewTask() {
        val app = RuntimeEnvironment.getApplication()
        ZalbetoManager.showPrivacyPolicy(app)

        val intent = shadowOf(app).nextStartedActivity
        assertEquals(PrivacyPolicyActivity::class.java.name, intent.component!!.className)
        // Android needs this flag when an activity is started from a context that is not an
        // activity. Masking with the flag lets other flags be set too, and the result equals the
        // flag only when its bit is on.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
