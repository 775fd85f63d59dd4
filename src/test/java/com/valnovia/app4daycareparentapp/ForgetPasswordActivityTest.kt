/*
 * Checks the forgotten-password screen as opened from the login screen's link. A known address
 * gets a success dialog with the server's message, an empty one gets a required-fields dialog, and
 * an unknown one gets a toast with the server's error. submit builds both activities, types the
 * address and taps the button, leaving each test to read the result.
 */
package com.valnovia.app4daycareparentapp

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The forgotten-password screen, opened from the login screen. */
@RunWith(RobolectricTestRunner::class)
class ForgetPasswordActivityTest {

    private fun submit(email: String): ForgetPasswordActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.forgetPassword).performClick()
        // The intent LoginActivity started is reused, so the screen gets exactly what login
        // passes. single fails if the link started anything other than one activity.
        val activity = Robolectric.buildActivity(ForgetPasswordActivity::class.java, login.startedIntents().single())
            .setup().get()
        activity.typeInto(R.id.forgetPasswordEmail, email)
        activity.findViewById<View>(R.id.forgetPasswordButton).performClick()
        return activity
    }

    @Test
    fun resetLinkIsSentForAKnownEmail() {
        val activity = submit("sarah@mail.example")
        settle { ShadowDialog.getLatestDialog() != null }
        val text = latestDialogText()
        assertTrue(text.contains(activity.getString(R.string.success)))
        assertTrue(text.contains("We have e-mailed your password reset link!"))
    }

    @Test
    fun emptyAndUnknownEmailsAreReported() {
        val empty = submit("")
        // Idling the main looper once is enough to show the empty-field dialog, while the unknown
        // address's answer below is awaited with settle.
        ShadowLooper.idleMainLooper()
        assertTrue(latestDialogText().contains(empty.getString(R.string.fillRequiredFields)))
        submit("nobody@mail.example")
        settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("We can't find a user with that e-mail address.", ShadowToast.getTextOfLatestToast())
    }
}
