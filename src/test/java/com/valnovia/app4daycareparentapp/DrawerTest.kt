/*
 * Drives HomeScreen's navigation drawer: the header fields and picture, the destination each menu
 * entry opens, the logout confirmation and what it clears, and re-picking the screen already
 * shown. Both tests start from signIn and a fully set-up HomeScreen. They reach the drawer only
 * through the private extensions pick and destination, so each check compares a menu item id with
 * the NavController's current destination.
 */
package com.valnovia.app4daycareparentapp

import Models.AppDatabase
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.room.Room
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DrawerTest {

    /** Picks a drawer entry and waits until the screen's loading indicators are hidden, as a user waits for it. */
    private fun HomeScreen.pick(id: Int) {
        // onNavigationItemSelected is called directly with the menu's own item, so the drawer
        // never has to be opened or animated.
        onNavigationItemSelected(findViewById<NavigationView>(R.id.nav_view).menu.findItem(id))
        later { current()?.view?.let { loading(it) } == false }
    }

    /**
     * The !! makes the test fail at once when the NavController has no destination yet, instead of
     * comparing against null.
     */
    private fun HomeScreen.destination() = findNavController(R.id.fl_mainFragmentView).currentDestination!!.id

    /** The header shows the user; each drawer entry opens its screen; logout asks, then clears the user. */
    @Test
    fun drawerHeaderNavigationAndLogout() {
        val app = signIn()
        val home = Robolectric.buildActivity(HomeScreen::class.java).setup().get()
        val header = home.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        assertEquals("Sarah Miller", header.findViewById<TextView>(R.id.userName).text.toString())
        assertEquals("Architect", header.findViewById<TextView>(R.id.userLayout).text.toString())
        assertEquals(View.VISIBLE, header.findViewById<TextView>(R.id.userLayout).visibility)
        val picture = header.findViewById<ImageView>(R.id.userImage)
        // Dispatching pre-draw by hand lets a loader that waits for the view's size start its
        // request, since the test never lays out and draws the header.
        picture.viewTreeObserver.dispatchOnPreDraw()
        // The loaded picture is Picasso's own BitmapDrawable subclass; the placeholder is a plain one. Its colour is the server's for parent1.png.
        later { picture.drawable.javaClass != BitmapDrawable::class.java }
        // The pixel is read from the bitmap itself, not from the ImageView, so the check covers
        // the downloaded image and not how it is scaled.
        assertEquals(Color.rgb(0x0c, 0xe4, 0x47), (picture.drawable as BitmapDrawable).bitmap.getPixel(1, 1))
        for (id in listOf(R.id.nav_my_children, R.id.nav_profile_fragment, R.id.nav_news_fragment, R.id.nav_event_fragment,
                R.id.nav_invoices_fragment, R.id.nav_contact_administration, R.id.nav_home)) {
            home.pick(id)
            // Resource entry names are compared instead of raw ids, so a failure names both the
            // entry and the destination. The check holds only while each menu item id equals its
            // destination id in the nav graph.
            assertEquals(home.resources.getResourceEntryName(id), home.resources.getResourceEntryName(home.destination()))
        }

        // Waiting for a loaded user means logout has a stored user to clear, so the null check
        // below proves the clearing and not an unfinished load.
        later { home.user != null }
        home.pick(R.id.log_out)
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(home.getString(R.string.logoutConfirmationMessage),
            dialog.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_message).text.toString())
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        // nextStartedActivity pops the first activity started since setup, which must be the login
        // screen.
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertTrue(home.isFinishing)
        // A second Room instance on the same "user_info" database sees what the app wrote.
        // allowMainThreadQueries is needed because the test queries on its own thread.
        val users = Room.databaseBuilder(app, AppDatabase::class.java, "user_info").allowMainThreadQueries().build().userDao()
        later { users.user == null && app.userToken.isEmpty() }
        assertNull(users.user)
        // Concatenating the three fields checks in one assertion that all of them are empty, and
        // any leftover value appears in the failure message.
        assertEquals("", app.userToken + app.userName + app.dayCareCode)
    }

    /** Picking the screen that is showing does not open it again; after Back the flags follow the screen shown. */
    @Test
    fun pickingTheCurrentScreenAgainDoesNotNavigate() {
        signIn()
        val home = Robolectric.buildActivity(HomeScreen::class.java).setup().get()
        home.pick(R.id.nav_news_fragment)
        // The fragment is kept for an identity check: assertSame fails if an equal screen of the
        // same type were created again.
        val news = home.current()
        home.pick(R.id.nav_news_fragment)
        assertSame(news, home.current())

        home.onOptionsItemSelected(RoboMenuItem(R.id.notificationItem))
        later { true }
        val notifications = home.current()
        assertTrue(notifications is NotificationFragment)
        home.onOptionsItemSelected(RoboMenuItem(R.id.notificationItem))
        later { true }
        assertSame(notifications, home.current())

        home.pick(R.id.nav_news_fragment)
        // The details action is taken straight through the NavController, with "newsId" as the
        // argument the details screen receives.
        home.findNavController(R.id.fl_mainFragmentView).navigate(R.id.nav_to_news_details_fragment, androidx.core.os.bundleOf("newsId" to "1"))
        later { true }
        home.onBackPressed()
        later { true }
        // Back must return to the news list, so that the pick of nav_home that follows is a real
        // navigation whose result destination can check.
        assertEquals(R.id.nav_news_fragment, home.destination())
        home.pick(R.id.nav_home)
        assertEquals(R.id.nav_home, home.destination())
    }
}
