/*
 * Holds test helpers shared with other classes: dialog text, a built Fuel response, typing into
 * fields and reading started intents. It also holds the login tests. These log in with good, bad
 * and empty input and as a teacher, then check the user stored in Room, the application's token,
 * the dialogs and toasts, and the app-update path. Finally they call UtilsClass.showErrorDialog
 * directly with built responses, to pin down how server error bodies are shown.
 */
package com.valnovia.app4daycareparentapp

import Models.AppDatabase
import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.room.Room
import com.github.kittinunf.fuel.core.Headers
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.requests.DefaultBody
import com.vlonjatg.progressactivity.ProgressConstraintLayout
import java.net.URL
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Every text of the latest dialog (title, message, buttons), one per line. */
internal fun latestDialogText() = texts(ShadowDialog.getLatestDialog().window!!.decorView).joinToString("\n")

/** A server answer with this status and body, as Fuel hands it over. */
internal fun serverAnswer(status: Int, body: String): Response {
    // The body is converted to bytes once, so the declared length and the stream's length always
    // agree.
    val bytes = body.toByteArray()
    return Response(URL("https://service.example/api"), status, "", Headers().set("Content-Type", "application/json"),
        bytes.size.toLong(), DefaultBody.from({ bytes.inputStream() }, { bytes.size.toLong() }))
}

/** Types into a TextInputLayout's editText. */
internal fun Activity.typeInto(id: Int, text: String) = findViewById<TextInputLayout>(id).editText!!.setText(text)

/** The activities an activity started, without the permission requests. */
internal fun Activity.startedIntents(): List<Intent> =
    generateSequence { shadowOf(this).nextStartedActivity }.filter { !it.action.orEmpty().endsWith("REQUEST_PERMISSIONS") }.toList()

/** Logging in, and the rules of LoginActivity's answers. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private fun login(user: String, password: String, intent: Intent? = null): LoginActivity {
        // A non-null intent carries extras into the activity at creation, as the isShowDialog case
        // below relies on.
        val activity = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        activity.typeInto(R.id.username, user)
        activity.typeInto(R.id.password, password)
        activity.findViewById<View>(R.id.loginButton).performClick()
        return activity
    }

    @Test
    fun parentLogsInIsStoredAndHomeScreenOpens() {
        val activity = login("parent", "secret123")
        // A successful login finishes the activity, so the wait is on that.
        settle { activity.isFinishing }
        assertEquals(HomeScreen::class.java.name, activity.startedIntents().single().component!!.className)
        // A separate Room builder on "user_info" reads what the app stored.
        val user = Room.databaseBuilder(activity, AppDatabase::class.java, "user_info").allowMainThreadQueries().build()
            .userDao().user
        assertEquals("parent-token-1", user.userToken)
        assertEquals("sunshine", user.daycareCode)
        assertEquals("sarah@mail.example", user.userEmail)
        assertEquals("parent-token-1", (activity.application as GlobalVariableClass).userToken)
    }

    @Test
    fun emptyFieldsAndBadCredentialsAreReported() {
        val empty = login("parent", "")
        // Idling the main looper is enough to show the required-fields dialog; no server wait is
        // needed.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(latestDialogText().contains(empty.getString(R.string.fillRequiredFields)))

        val bad = login("parent", "wrong-password")
        settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("These credentials do not match our records.", ShadowToast.getTextOfLatestToast())
        // A failed login must keep the screen open.
        assertTrue(!bad.isFinishing)
    }

    @Test
    fun otherAccountTypesAndUnsupportedVersionsAreStopped() {
        // A teacher gets the install-app alert, whose button opens the teacher app's store page.
        val teacher = login("teacher", "secret123")
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        val text = latestDialogText()
        assertTrue(text.contains(teacher.getString(R.string.parenAppErrorMessage)))
        assertTrue(!teacher.isFinishing)
        ShadowDialog.getLatestDialog().findViewById<View>(com.afollestad.materialdialogs.R.id.md_button_positive).performClick()
        // The store intent's data string must carry the teacher app's package id.
        assertTrue(teacher.startedIntents().single().dataString!!.contains("id=com.valnovia.app4DaycareTeacherApp"))

        // With isShowDialog the update dialog opens at start, and a login attempt shows it again
        // instead of reaching the server.
        val shown = ShadowDialog.getShownDialogs().count { it.isShowing }
        val old = login("parent", "secret123", Intent().putExtra("isShowDialog", true))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Two more dialogs: the update dialog shown at start and the one the login attempt shows
        // again.
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().count { it.isShowing })
        assertTrue(latestDialogText().contains(old.getString(R.string.updateYourMobileApp)))
        assertTrue(!old.isFinishing)
        // An empty list means the attempt opened neither the home screen nor anything else.
        assertEquals(listOf<Intent>(), old.startedIntents())
    }

    @Test
    fun serverErrorsAreShownFromTheBody() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        Utils.UtilsClass.showErrorDialog(serverAnswer(422, """{"message":"Bad code."}"""), activity)
        assertEquals("Bad code.", ShadowToast.getTextOfLatestToast())
        // Without "message", every value becomes a line.
        Utils.UtilsClass.showErrorDialog(serverAnswer(422, """{"email":"E-mail taken.","username":"Username taken."}"""), activity)
        // Each value becomes a line starting with "- ", joined by newlines in the body's order.
        assertEquals("- E-mail taken.\n- Username taken.", ShadowToast.getTextOfLatestToast())
        // An empty body says nothing over loaded data, and "server busy" on an empty screen.
        val toasts = ShadowToast.shownToastCount()
        val screen = ProgressConstraintLayout(activity)
        // With a screen and no last argument, an empty 500 body leaves both the screen and the
        // toasts untouched.
        Utils.UtilsClass.showErrorDialog(serverAnswer(500, ""), activity, screen)
        assertEquals(toasts, ShadowToast.shownToastCount())
        assertEquals(listOf<String>(), texts(screen))
        // With 0 as the last argument, the empty screen shows the server-busy message, and still
        // no toast appears.
        Utils.UtilsClass.showErrorDialog(serverAnswer(500, ""), activity, screen, 0)
        assertTrue(texts(screen).contains(activity.getString(R.string.serverBusyError)))
        assertEquals(toasts, ShadowToast.shownToastCount())
    }
}
