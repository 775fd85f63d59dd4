/*
 * Tests two drawer screens: the news list with its post details, and the events calendar with its
 * day list and event details. DrawerScreens holds helpers shared with other tests. open moves a
 * freshly opened HomeScreen to a drawer entry, all flattens a view tree depth first, and clickText
 * taps a text through the ancestor that holds the listener. The calendar helpers find a day's cell
 * by the TextView showing its number and read the cell's second child as the event dot. Because
 * answers arrive on other threads, each check first waits with settle for the data to show.
 */
package com.valnovia.app4daycareparentapp

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.events.calendar.views.EventsCalendar
import java.util.Calendar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Helpers of the news, events, invoices and contact administration tests. */
object DrawerScreens {
    /** openHome(), moved by the drawer to the given entry. */
    fun open(item: Int): HomeScreen {
        val home = openHome()
        home.onNavigationItemSelected(home.findViewById<NavigationView>(R.id.nav_view).menu.findItem(item))
        // One idle runs the navigation that the drawer selection posted, so current() already
        // returns the new screen when open returns.
        shadowOf(Looper.getMainLooper()).idle()
        return home
    }

    /**
     * The !! throws when that position has no view holder yet, so callers settle on the row before
     * calling this.
     */
    fun row(list: RecyclerView, position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * The order is depth first, with each parent before its children: a group with children A and
     * B gives the group, then A's whole tree, then B's; a leaf gives just itself.
     */
    fun all(view: View): List<View> =
        if (view is ViewGroup) listOf(view) + (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else listOf(view)

    /** Taps the TextView showing text, through its nearest ancestor that listens for taps. */
    fun clickText(root: View, text: String) {
        // The first match in depth-first order is taken, so with duplicate texts the earliest in
        // the tree wins, and no match throws NoSuchElementException.
        var view: View = all(root).first { it is TextView && it.text.toString() == text }
        // Climbs parent by parent until one has a click listener; the loop relies on some ancestor
        // having one.
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
    }
}

/** News and the events calendar. */
@RunWith(RobolectricTestRunner::class)
class NewsEventsTest {

    @Test
    fun newsListOpensThePostDetails() {
        val home = DrawerScreens.open(R.id.nav_news_fragment)
        val news = home.current() as NewsFragment
        val list = news.requireView().findViewById<RecyclerView>(R.id.rv_recyclerView)
        // Waits for the first view holder, since the list fills only after the request answers.
        settle { list.findViewHolderForAdapterPosition(0) != null }
        assertEquals("Welcome back", DrawerScreens.row(list, 0).findViewById<TextView>(R.id.newsTitle).text.toString())

        DrawerScreens.row(list, 1).performClick()
        // The details screen can show before its request answers, so the wait is for a non-empty
        // title and not for the fragment alone.
        settle { home.current()?.view?.findViewById<TextView>(R.id.newsDetailsTitle)?.text?.isNotEmpty() == true }
        val details = home.current() as NewsDetailsFragment
        assertEquals("New garden", details.requireView().findViewById<TextView>(R.id.newsDetailsTitle).text.toString())
        assertEquals("Our new vegetable garden is ready.", details.requireView().findViewById<TextView>(R.id.newsDetailsContent).text.toString())
    }

    @Test
    fun eventsCalendarShowsDotsDaysAndOtherMonths() {
        val home = DrawerScreens.open(R.id.nav_event_fragment)
        val events = home.current() as EventsFragments
        // Today's day of the month from the device clock, because the seeded events are placed
        // relative to today.
        val today = Calendar.getInstance()[Calendar.DAY_OF_MONTH]
        settle { "Music morning" in titles(events) }
        // Seeded: events today and on the 3rd, 8th, 15th, 22nd and 27th; next month on the 5th.
        val other = if (today == 22) 15 else 22
        // empty is the first of 1, 2 and 4 that is not today, none of which has a seeded event;
        // for example, when today is the 1st it is 2.
        val empty = listOf(1, 2, 4).first { it != today }
        assertEquals(View.VISIBLE, dot(events, today).visibility)
        assertEquals(View.VISIBLE, dot(events, other).visibility)
        // A day without events keeps its dot view but expects it INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, dot(events, empty).visibility)

        // Selecting another day replaces the list with that day's events, so today's title must go
        // while the list stays non-empty.
        cell(events, other).performClick()
        assertFalse("Music morning" in titles(events))
        assertTrue(titles(events).isNotEmpty())
        // The toolbar refresh is expected to bring the list back to today's events.
        shadowOf(home).clickMenuItem(R.id.refreshEvents)
        settle { "Music morning" in titles(events) }

        // After this tap, the check on day 5 expects next month's seeded event, so the tap moves
        // the calendar one month forward.
        DrawerScreens.all(calendar(events)).first { it is TextView && it.text == "\u203A" }.performClick()
        settle { dot(events, 5).visibility == View.VISIBLE }
        cell(events, 5).performClick()
        // Exactly one event on that day, and no other titles.
        assertEquals(listOf("Photo day"), titles(events))
        // Details opened while a refresh runs: its response fills the calendar kept for the way back.
        val kept = events.requireView()
        shadowOf(home).clickMenuItem(R.id.refreshEvents)
        // The first event is opened right after the refresh starts, before its answer comes.
        events.requireView().findViewById<ViewGroup>(R.id.eventsContainer).getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val details = home.current() as EventDetailsFragment
        assertEquals("Photo day", details.requireView().findViewById<TextView>(R.id.eventDetailsTitle).text.toString())
        assertEquals("Group photos are taken.", details.requireView().findViewById<TextView>(R.id.eventDetailsDescription).text.toString())
        // The refresh answer, arriving after navigation, must still hide the loading indicator on
        // the kept calendar view.
        settle { !loading(kept) }
        assertFalse(loading(kept))
    }

    private fun calendar(f: Fragment) = f.requireView().findViewById<EventsCalendar>(R.id.eventsCalendar)

    /**
     * A cell is the parent of the TextView showing the day number; the first match in tree order
     * is taken.
     */
    private fun cell(f: Fragment, day: Int) =
        DrawerScreens.all(calendar(f)).first { it is TextView && it.text == "$day" }.parent as ViewGroup

    private fun dot(f: Fragment, day: Int) = cell(f, day).getChildAt(1)

    /**
     * Titles are found by the eventTitle id anywhere under the container, in tree order.
     */
    private fun titles(f: Fragment) = DrawerScreens.all(f.requireView().findViewById<ViewGroup>(R.id.eventsContainer))
        .filter { it.id == R.id.eventTitle }.map { (it as TextView).text.toString() }
}
