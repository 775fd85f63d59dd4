/*
 * Tests RegisterUser's form: a successful registration, the live field checks that run after
 * typing stops, and a success answer that carries a message. fill builds a fresh activity, types
 * every field and waits for the checks. Its defaults use System.nanoTime to make the email and
 * username differ on every call. waitForChecks combines a real sleep with advancing Robolectric's
 * clock, because the checks depend on both. The last test swaps Fuel's client for a fixed answer
 * and restores it in finally.
 */
package com.valnovia.app4daycareparentapp

import android.os.Looper
import android.view.View
import android.widget.EditText
import com.github.kittinunf.fuel.core.Client
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import com.google.android.material.textfield.TextInputLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Registering with an invitation code, and RegisterUser's live checks and answers. */
@RunWith(RobolectricTestRunner::class)
class RegisterUserTest {

    private fun fill(code: String, email: String = "n${System.nanoTime()}@mail.example", password: String = "longenough1",
                     retype: String = password): RegisterUser {
        // Each call builds its own activity, so every fill starts from an empty form.
        val activity = Robolectric.buildActivity(RegisterUser::class.java).setup().get()
        activity.typeInto(R.id.parentName, "Nora New")
        activity.typeInto(R.id.mobileNumber, "+1 555 0199")
        activity.typeInto(R.id.email, email)
        activity.typeInto(R.id.username, "nora${System.nanoTime()}")
        activity.typeInto(R.id.password, password)
        activity.typeInto(R.id.retypePassword, retype)
        activity.typeInto(R.id.invitationCode, code)
        waitForChecks()
        return activity
    }

    /** The live checks run a second after the last keystroke, if half a second passed on the wall clock. */
    private fun waitForChecks() {
        // 600 ms of real time covers the half second the checks need on the wall clock; idling one
        // second of looper time then fires the delayed check.
        Thread.sleep(600)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * The errors are read from the EditText inside each TextInputLayout.
     */
    private fun RegisterUser.field(id: Int): EditText = findViewById<TextInputLayout>(id).editText!!

    @Test
    fun newParentRegistersWithInvitationCode() {
        val activity = fill("INVITE2024")
        activity.findViewById<View>(R.id.register).performClick()
        // Waits for any toast, since the registration answer arrives from another thread.
        settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.registrationSuccess), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun liveChecksBlockRegistrationUntilFixed() {
        // Empty code, a malformed email, a too short password and a retype that does not match.
        val activity = fill("", "not-an-email", "short", "shorter")
        val emailError = activity.getString(R.string.emailError)
        val lengthError = activity.getString(R.string.passwordMustbeLessThen8Characters)
        val matchError = activity.getString(R.string.passwordMissMatch)
        assertEquals(emailError, activity.field(R.id.email).error)
        assertEquals(lengthError, activity.field(R.id.password).error)
        assertEquals(matchError, activity.field(R.id.retypePassword).error)
        // The pending messages are listed even though a field is empty.
        activity.findViewById<View>(R.id.register).performClick()
        // The pending messages appear in email, length, match order, each on its own line after a
        // dash.
        assertTrue(latestDialogText().contains("- $emailError\n- $lengthError\n- $matchError"))

        activity.typeInto(R.id.email, "nora@mail.example")
        activity.typeInto(R.id.password, "longenough1")
        activity.typeInto(R.id.retypePassword, "longenough1")
        waitForChecks()
        assertNull(activity.field(R.id.email).error)
        assertNull(activity.field(R.id.password).error)
        assertNull(activity.field(R.id.retypePassword).error)
        // With nothing pending, the empty invitation code is what is reported.
        activity.findViewById<View>(R.id.register).performClick()
        // With no field errors left, the dialog reports the required-fields message for the empty
        // code.
        assertTrue(latestDialogText().contains(activity.getString(R.string.fillRequiredFields)))

        // Typing in another field just before the email check fires does not hold that check back.
        activity.typeInto(R.id.email, "not-an-email")
        // After 600 ms the email check has passed its half second, so typing in the password field
        // next must not postpone it.
        Thread.sleep(600)
        activity.typeInto(R.id.password, "longenough2")
        // One second of looper time then fires the pending email check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(emailError, activity.field(R.id.email).error)
    }

    @Test
    fun successAnswerWithMessageIsShownAndClosesTheScreen() {
        val client = FuelManager.instance.client
        FuelManager.instance.client = object : Client {
            // Status 200 with only a message field and no registration data.
            override fun executeRequest(request: Request) = serverAnswer(200, """{"message":"This invitation code was already used."}""")
        }
        try {
            val activity = fill("INVITE2024")
            activity.findViewById<View>(R.id.register).performClick()
            settle { ShadowDialog.getLatestDialog() != null }
            assertTrue(latestDialogText().contains("This invitation code was already used."))
            // No toast: a success answer that carries a message shows the dialog instead of the
            // success toast.
            assertNull(ShadowToast.getTextOfLatestToast())
            // Pressing the dialog's positive button is what finishes the activity.
            ShadowDialog.getLatestDialog().findViewById<View>(com.afollestad.materialdialogs.R.id.md_button_positive).performClick()
            assertTrue(activity.isFinishing)
        } finally {
            FuelManager.instance.client = client
        }
    }
}
