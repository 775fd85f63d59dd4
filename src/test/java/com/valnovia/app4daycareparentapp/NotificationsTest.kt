/*
 * Tests the notification list opened from HomeScreen's toolbar: paging, deleting, and what a tap
 * opens for each type. openNotifications signs in, selects the toolbar item and waits for the
 * adapter. row scrolls to a position and forces a measure and layout so that position's view
 * holder exists. The paging test compares notification ids before and after the second page, and
 * reads the app's request log to show no third page was asked for. The tap test replaces the list
 * with one row per type and walks the rows in order, returning to the list after each.
 */
package com.valnovia.app4daycareparentapp

import Models.NotifcationModel
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    private fun openNotifications(): Pair<HomeScreen, NotificationFragment> {
        signIn()
        val home = Robolectric.buildActivity(HomeScreen::class.java).setup().get()
        assertTrue(home.onOptionsItemSelected(RoboMenuItem(R.id.notificationItem)))
        // The adapter is assigned once the first page answers, so its presence marks the list as
        // loaded.
        later { (home.current() as? NotificationFragment)?.notificationAdapter != null }
        return home to home.current() as NotificationFragment
    }

    private fun NotificationFragment.list() = requireView().findViewById<RecyclerView>(R.id.rv_recyclerView)

    /** Row i of the list, scrolled to and laid out (Robolectric runs no layout pass on its own here). */
    private fun NotificationFragment.row(i: Int): View = list().run {
        scrollToPosition(i)
        // Measuring exactly at the list's current width and height keeps its size while rows are
        // placed for the new scroll position.
        measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        layout(left, top, right, bottom)
        findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** The toolbar item opens the list; the next page loads on scrolling down; a row is deleted. */
    @Test
    fun notificationsPageAndDelete() {
        val (home, fragment) = openNotifications()
        val firstPage = fragment.dataForList.map { it.notificationId }
        assertTrue(firstPage.isNotEmpty())
        // The paging part runs only when loadMore is set after the first page; it is then awaited
        // to turn false as the next page lands.
        if (fragment.loadMore) {
            // 5000 px down reaches the end of the first page, which triggers the next page's
            // request.
            fragment.list().scrollBy(0, 5000)
            // Scrolling on while that page loads asks for no further page.
            fragment.list().nudge()
            later { !fragment.loadMore }
            assertTrue(fragment.dataForList.size > firstPage.size)
            // pause gives any extra page request a second to reach the log.
            pause()
            // A third page would show up as page=3 in the log, so its absence shows the nudge
            // asked for nothing more.
            assertFalse("page=3" in requestLog())
            // The first page keeps its ids and order, so the new page was appended after it.
            assertEquals(firstPage, fragment.dataForList.take(firstPage.size).map { it.notificationId })
        }
        // The last row is the one deleted, which with a second page is a row from that page.
        val last = fragment.dataForList.size - 1
        val gone = fragment.dataForList[last]
        val row = fragment.row(last)
        assertEquals(gone.notificationTitle, row.findViewById<TextView>(R.id.notificationTitle).text.toString())
        row.findViewById<TextView>(R.id.notificationDelete).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        // The row goes only after the server answers, so its removal is awaited.
        later { fragment.dataForList.none { it.notificationId == gone.notificationId } }
        assertEquals(home.getString(R.string.notificationDeletedSuccessfully), ShadowToast.getTextOfLatestToast())
        assertFalse(fragment.dataForList.any { it.notificationId == gone.notificationId })
    }

    /** A tap opens the screen of the notification's type; an invoice is downloaded and viewed; an unknown type only says so. */
    @Test
    fun aTapOpensTheScreenOfItsType() {
        val (home, fragment) = openNotifications()
        home.addPdfViewer()
        val types = listOf("activity" to 1, "post" to 1, "event" to 2, "message" to 1, "invoice" to 1, "survey" to 1)
        // The list is replaced by six rows built here, with ids 100 to 105 and the type and target
        // id taken from each pair.
        fragment.dataForList.clear()
        types.forEachIndexed { i, (type, id) -> fragment.dataForList.add(NotifcationModel(100 + i, type, "", "", type, id)) }
        // dataForList was changed directly, so the adapter must be told to rebind.
        fragment.notificationAdapter!!.notifyDataSetChanged()
        val opened = types.indices.map { i ->
            fragment.row(i).findViewById<View>(R.id.notificationMainView).performClick()
            later { home.current() !is NotificationFragment }
            val screen = home.current()!!
            // Types without a details text fall back: an invoice checks the started PDF view, and
            // any other type reads the latest toast.
            val what = notifiedText(types[i].first, screen) ?: when (types[i].first) {
                "invoice" -> { home.assertPdfOpened(); "pdf" }
                else -> ShadowToast.getTextOfLatestToast()
            }
            // Back is pressed only when a new screen opened, because the invoice and unknown types
            // stay on the list.
            if (screen !is NotificationFragment) home.onBackPressed()
            later { home.current() is NotificationFragment }
            screen.javaClass.simpleName + ": " + what
        }
        assertEquals(listOf("ActivityDetailsFragment: Meal", "NewsDetailsFragment: Welcome back", "EventDetailsFragment: Zoo trip",
            "ConversationFragment: [You're welcome. Have a nice day.]", "NotificationFragment: pdf", "NotificationFragment: " + home.getString(R.string.noTypeAvailable)), opened)
    }
}
