/*
 * Checks the support e-mail started from both entry points. Each must start exactly one chooser
 * wrapping an ACTION_SEND intent, which attaches the log file through the FileProvider content URI
 * with read permission granted. From the login screen the mail has no recipient and its subject
 * starts with the app name. From the drawer the recipient is the configured support address and
 * the body names the user. That address is also stored in the Room user row, and the drawer still
 * uses it when no user row was stored before it opened.
 */
package com.valnovia.app4daycareparentapp

import Models.AppDatabase
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.room.Room
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Contact support from the login screen and from the drawer, with the log file attached. */
@RunWith(RobolectricTestRunner::class)
class ContactSupportTest {

    @Before
    fun forgetFileProviderRoots() = clearFileProviderRoots()

    /** The e-mail inside the chooser that the activity started, with the log file attached through the FileProvider. */
    private fun sentEmail(activity: Activity): Intent {
        val started = ArrayList<Intent>()
        // Intents are collected across polls until at least one has been started.
        settle { started.addAll(activity.startedIntents()); started.isNotEmpty() }
        // single fails if the activity started more than one intent.
        val chooser = started.single()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, email.action)
        assertEquals(Uri.parse("content://com.valnovia.app4DaycareParentApp.fileprovider/logs/log.txt"),
            email.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        // Without the read grant, the receiving mail app could not open the attached content URI.
        assertTrue(email.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        return email
    }

    @Test
    fun loginScreenMailsTheLog() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.contactSupport).performClick()
        val email = sentEmail(login)
        // From the login screen the mail goes out with an empty recipient list.
        assertArrayEquals(arrayOf<String>(), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT)!!.startsWith(login.getString(R.string.app_name) + ": Log-"))
    }

    @Test
    fun drawerMailsTheLogToTheConfiguredAddress() {
        signIn()
        val home = Robolectric.buildActivity(HomeScreen::class.java).setup().get()
        // Waits until the drawer has its user, so the configured address is known before the tap.
        settle { home.user != null }
        home.onNavigationItemSelected(home.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.contactSupport))
        val email = sentEmail(home)
        assertArrayEquals(arrayOf("support@service.example"), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Username: parent"))
        // A second Room handle on the same "user_info" database reads what the app stored;
        // main-thread queries are allowed here for the test.
        val db = Room.databaseBuilder(home, AppDatabase::class.java, "user_info").allowMainThreadQueries().build().userDao()
        // The app writes the address asynchronously, so the test polls for it.
        settle { db.user.adminSupportEmail == "support@service.example" }
        assertEquals("support@service.example", db.user.adminSupportEmail)
    }

    @Test
    fun drawerLoadsTheConfigFirstWhenTheUserIsNotReadYet() {
        val app = signIn()
        // No stored row: the drawer's user stays unread.
        Room.databaseBuilder(app, AppDatabase::class.java, "user_info").allowMainThreadQueries().build().userDao().run { delete(user) }
        val home = Robolectric.buildActivity(HomeScreen::class.java).setup().get()
        home.onNavigationItemSelected(home.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.contactSupport))
        assertArrayEquals(arrayOf("support@service.example"), sentEmail(home).getStringArrayExtra(Intent.EXTRA_EMAIL))
    }
}
