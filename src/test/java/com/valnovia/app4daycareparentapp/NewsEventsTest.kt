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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * HomeScreen with the signed-in parent, once home has its daycare header, moved by the drawer to
 * the given entry. (Leaving home before the header arrives crashes ActivitiesFragment.)
 */
fun openFromDrawer(item: Int): HomeScreen {
    signIn()
    val home = Robolectric.buildActivity(HomeScreen::class.java).setup().get()
    settle { home.findViewById<TextView>(R.id.daycareTitle)?.text?.isNotEmpty() == true }
    home.onNavigationItemSelected(home.findViewById<NavigationView>(R.id.nav_view).menu.findItem(item))
    shadowOf(Looper.getMainLooper()).idle()
    return home
}

fun HomeScreen.current(): Fragment? =
    supportFragmentManager.findFragmentById(R.id.fl_mainFragmentView)!!.childFragmentManager.primaryNavigationFragment

fun RecyclerView.row(position: Int): View = findViewHolderForAdapterPosition(position)!!.itemView

/** Jobs 9 (news) and 10 (events calendar). */
@RunWith(RobolectricTestRunner::class)
class NewsEventsTest {

    @Test
    fun newsListOpensThePostDetails() {
        val home = openFromDrawer(R.id.nav_news_fragment)
        val news = home.current() as NewsFragment
        val list = news.requireView().findViewById<RecyclerView>(R.id.rv_recyclerView)
        settle { list.findViewHolderForAdapterPosition(0) != null }
        assertEquals("Welcome back", list.row(0).findViewById<TextView>(R.id.newsTitle).text.toString())

        list.row(1).performClick()
        settle { home.current()?.view?.findViewById<TextView>(R.id.newsDetailsTitle)?.text?.isNotEmpty() == true }
        val details = home.current() as NewsDetailsFragment
        assertEquals("New garden", details.requireView().findViewById<TextView>(R.id.newsDetailsTitle).text.toString())
        assertEquals("Our new vegetable garden is ready.", details.requireView().findViewById<TextView>(R.id.newsDetailsContent).text.toString())
    }

    @Test
    fun eventsCalendarShowsDotsDaysAndOtherMonths() {
        val home = openFromDrawer(R.id.nav_event_fragment)
        val events = home.current() as EventsFragments
        val today = Calendar.getInstance()[Calendar.DAY_OF_MONTH]
        settle { "Music morning" in titles(events) }
        // Seeded: events today and on the 3rd, 8th, 15th, 22nd and 27th; next month on the 5th.
        val other = if (today == 22) 15 else 22
        val empty = listOf(1, 2, 4).first { it != today }
        assertEquals(View.VISIBLE, dot(events, today).visibility)
        assertEquals(View.VISIBLE, dot(events, other).visibility)
        assertEquals(View.INVISIBLE, dot(events, empty).visibility)

        cell(events, other).performClick()
        assertFalse("Music morning" in titles(events))
        assertTrue(titles(events).isNotEmpty())
        shadowOf(home).clickMenuItem(R.id.refreshEvents)
        settle { "Music morning" in titles(events) }

        calendar(events).all().first { it is TextView && it.text == "\u203A" }.performClick()
        settle { dot(events, 5).visibility == View.VISIBLE }
        cell(events, 5).performClick()
        assertEquals(listOf("Photo day"), titles(events))
        events.requireView().findViewById<ViewGroup>(R.id.eventsContainer).getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val details = home.current() as EventDetailsFragment
        assertEquals("Photo day", details.requireView().findViewById<TextView>(R.id.eventDetailsTitle).text.toString())
        assertEquals("Group photos are taken.", details.requireView().findViewById<TextView>(R.id.eventDetailsDescription).text.toString())
    }

    private fun View.all(): List<View> =
        if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).all() } else listOf(this)

    private fun calendar(f: Fragment) = f.requireView().findViewById<EventsCalendar>(R.id.eventsCalendar)

    private fun cell(f: Fragment, day: Int) =
        calendar(f).all().first { it is TextView && it.text == "$day" }.parent as ViewGroup

    private fun dot(f: Fragment, day: Int) = cell(f, day).getChildAt(1)

    private fun titles(f: Fragment) = f.requireView().findViewById<ViewGroup>(R.id.eventsContainer).all()
        .filter { it.id == R.id.eventTitle }.map { (it as TextView).text.toString() }
}
