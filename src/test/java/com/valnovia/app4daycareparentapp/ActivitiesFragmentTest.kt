/*
 * Drives the home feed end to end under Robolectric against seeded server data; after signIn,
 * HomeScreen's current fragment is the feed. One test walks through, in order, the first page and
 * the day care header, paging, a date filter, a child filter on top of it, pull-to-refresh
 * dropping both, the bell's unread badge and a row's details. Each step polls with settle for the
 * expected row count before asserting, since requests finish asynchronously. Each step starts from
 * the state the previous one left.
 */
package com.valnovia.app4daycareparentapp

import Adapters.ActivitiesAdapter
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.list.checkItems
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The home feed. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ActivitiesFragmentTest {

    @Test
    fun feedPagesFiltersRefreshesShowsHeaderAndBadgeAndOpensDetails() {
        signIn()
        // setup() takes the activity through create, start and resume, so the feed fragment exists
        // and has begun loading.
        val home = Robolectric.buildActivity(HomeScreen::class.java).setup().get()
        val feed = home.current() as ActivitiesFragment
        val list = feed.requireView().findViewById<RecyclerView>(R.id.rv_recyclerView)
        // A lambda, so each settle poll reads the adapter the feed is showing at that moment.
        val rows = { list.adapter?.itemCount ?: 0 }
        // Also waits for the header's e-mail text, so the header assertions below find it filled
        // in.
        settle { rows() == 11 && feed.requireView().findViewById<TextView>(R.id.dayCareEmail).text.isNotEmpty() }
        assertEquals(11, rows())  // 10 a page and the load-more footer
        assertEquals("Sunshine Daycare", feed.requireView().findViewById<TextView>(R.id.daycareTitle).text.toString())
        assertEquals("12 Garden Street, Springfield", feed.requireView().findViewById<TextView>(R.id.daycareLocation).text.toString())
        assertEquals("+1 555 0100", feed.requireView().findViewById<TextView>(R.id.dayCarePhone).text.toString())
        // The server's mobile_version is supported: no return to the login screen.
        assertTrue(generateSequence { shadowOf(home).nextStartedActivity }.none { it.component?.className == LoginActivity::class.java.name })

        // Scrolling well past the end fires the feed's load-more listener for page 2.
        list.scrollBy(0, 10000)
        // Scrolling on while that page loads asks for no further page.
        list.nudge()
        // Page 2 adds two activities: 12 activities plus the footer make 13.
        settle { rows() == 13 }
        assertEquals(13, rows())
        // pause gives any stray request time to show up before the log is checked for page 3.
        pause()
        assertFalse("page=3" in requestLog())

        // Date filter: the two days before the newest activity's day hold four activities.
        val newest = LocalDate.parse(feed.dataForList[0].activitiesDate!!.take(10))
        val toolbar = home.findViewById<Toolbar>(R.id.toolbar)
        // performIdentifierAction runs the menu item as a tap would, opening the date dialog.
        toolbar.menu.performIdentifierAction(R.id.calenderMenuItem, 0)
        val dateDialog = ShadowDialog.getLatestDialog() as MaterialDialog
        val fields = dateDialog.getCustomView().findViewById<LinearLayout>(R.id.searchByDateCustomLayout)
        // The range runs from two days before the newest activity's day to one day before it.
        pickDate(fields.getChildAt(0), newest.minusDays(2))
        pickDate(fields.getChildAt(1), newest.minusDays(1))
        dateDialog.getCustomView().findViewById<Button>(R.id.submitButton).performClick()
        // Four activities plus the footer make 5.
        settle { rows() == 5 }
        assertEquals(5, rows())

        // Child filter on top of the dates: Adam's two activities of those days.
        toolbar.menu.performIdentifierAction(R.id.childMenuItem, 0)
        // getLatestDialog can still return the date dialog, so this waits until a different dialog
        // is the latest.
        settle { ShadowDialog.getLatestDialog().let { it is MaterialDialog && it !== dateDialog } }
        (ShadowDialog.getLatestDialog() as MaterialDialog).apply {
            // Checks the first child in the list, then confirms the choice.
            checkItems(intArrayOf(0))
            getActionButton(WhichButton.POSITIVE).performClick()
        }
        // Two matching activities plus the footer make 3.
        settle { rows() == 3 }
        assertEquals(3, rows())
        assertEquals(listOf("Adam", "Adam"), feed.dataForList.map { it.childFirstName })

        // Pull to refresh drops both filters.
        val refresh = feed.requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
        // The spinner is turned on as a real pull would leave it. The listener is then read from
        // SwipeRefreshLayout's private mListener field by reflection and called directly, in place
        // of a swipe.
        refresh.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Back to the unfiltered first page: 10 activities plus the footer.
        settle { rows() == 11 }
        assertEquals(11, rows())
        assertFalse(refresh.isRefreshing)

        // Unread badge: a count drawn on the bell.
        val bell = { (toolbar.menu.findItem(R.id.notificationItem).icon as BitmapDrawable).bitmap }
        // The bell's bitmap before the broadcast; sameAs later compares the pixels.
        val plain = bell()
        // The broadcast carries decrementBy 3. Rebuilding the options menu makes the toolbar draw
        // the bell again, with the changed count.
        LocalBroadcastManager.getInstance(home).sendBroadcast(Intent("REQUEST_PROCESSED").putExtra("decrementBy", 3))
        home.invalidateOptionsMenu()
        settle { !bell().sameAs(plain) }
        assertFalse(bell().sameAs(plain))

        // Tap a row: its details.
        settle { list.findViewHolderForAdapterPosition(0) != null }
        val row = list.findViewHolderForAdapterPosition(0) as ActivitiesAdapter.ActivitiesHolder
        // The row's type text is kept to compare with the details title.
        val type = row.activitiesType.text.toString()
        row.mainView.performClick()
        // The click navigates, and settle waits until the details fragment is current.
        settle { home.current()!! is ActivityDetailsFragment }
        val details = home.current()!!
        assertTrue(details is ActivityDetailsFragment)
        assertEquals(type, details.requireView().findViewById<TextView>(R.id.activityDetailsTitle).text.toString())
        // The details description must be the first activity's notes.
        assertEquals(feed.dataForList[0].notes, details.requireView().findViewById<TextView>(R.id.activityDetailsDescription).text.toString())
    }
}
