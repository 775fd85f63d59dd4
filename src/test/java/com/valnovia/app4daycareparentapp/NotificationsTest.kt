package com.valnovia.app4daycareparentapp

import Models.NotifcationModel
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.github.bassaer.chatmessageview.view.ChatView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** settle, with the paused clock moving on so that delayed posts and layout passes run too. */
fun later(done: () -> Boolean) = settle { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }

/** The screen showing in HomeScreen's navigation host. */
fun HomeScreen.current(): Fragment? =
    supportFragmentManager.findFragmentById(R.id.fl_mainFragmentView)!!.childFragmentManager.primaryNavigationFragment

/**
 * Lets ACTION_VIEW of application/pdf resolve, as a PDF viewer on a device does. FileProvider keeps its roots in a
 * static cache, which would still hold an earlier test's external storage folder.
 */
fun HomeScreen.addPdfViewer() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    val viewer = ComponentName("viewer.example", "viewer.example.PdfActivity")
    shadowOf(packageManager).addActivityIfNotPresent(viewer)
    shadowOf(packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("application/pdf") })
}

/** Waits for the PDF view request and checks that its file is a PDF in the app's Files folder. */
fun HomeScreen.assertPdfOpened() {
    var started: Intent? = null
    later { started = shadowOf(this).nextStartedActivity ?: started; started?.action == Intent.ACTION_VIEW }
    assertEquals(Intent.ACTION_VIEW, started!!.action)
    assertEquals("application/pdf", started!!.type)
    val file = File(Environment.getExternalStorageDirectory(), getString(R.string.app_name) + "/Media/Files/" + started!!.data!!.lastPathSegment)
    assertEquals("%PDF", file.readText().take(4))
}

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    private fun openNotifications(): Pair<HomeScreen, NotificationFragment> {
        signIn()
        val home = Robolectric.buildActivity(HomeScreen::class.java).setup().get()
        assertTrue(home.onOptionsItemSelected(RoboMenuItem(R.id.notificationItem)))
        later { (home.current() as? NotificationFragment)?.notificationAdapter != null }
        return home to home.current() as NotificationFragment
    }

    private fun NotificationFragment.list() = requireView().findViewById<RecyclerView>(R.id.rv_recyclerView)

    /** Row i of the list, scrolled to and laid out (Robolectric runs no layout pass on its own here). */
    private fun NotificationFragment.row(i: Int): View = list().run {
        scrollToPosition(i)
        measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        layout(left, top, right, bottom)
        findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Job 13: the toolbar item opens the list; the next page loads on scrolling down; a row is deleted. */
    @Test
    fun notificationsPageAndDelete() {
        val (home, fragment) = openNotifications()
        val firstPage = fragment.dataForList.map { it.notificationId }
        assertTrue(firstPage.isNotEmpty())
        if (fragment.loadMore) {
            fragment.list().scrollBy(0, 5000)
            later { !fragment.loadMore }
            assertTrue(fragment.dataForList.size > firstPage.size)
            assertEquals(firstPage, fragment.dataForList.take(firstPage.size).map { it.notificationId })
        }
        val last = fragment.dataForList.size - 1
        val gone = fragment.dataForList[last]
        val row = fragment.row(last)
        assertEquals(gone.notificationTitle, row.findViewById<TextView>(R.id.notificationTitle).text.toString())
        row.findViewById<TextView>(R.id.notificationDelete).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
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
        fragment.dataForList.clear()
        types.forEachIndexed { i, (type, id) -> fragment.dataForList.add(NotifcationModel(100 + i, type, "", "", type, id)) }
        fragment.notificationAdapter!!.notifyDataSetChanged()
        val opened = types.indices.map { i ->
            fragment.row(i).findViewById<View>(R.id.notificationMainView).performClick()
            later { home.current() !is NotificationFragment }
            val screen = home.current()!!
            fun shown(id: Int): String {
                later { screen.requireView().findViewById<TextView>(id).text.isNotEmpty() }
                return screen.requireView().findViewById<TextView>(id).text.toString()
            }
            val what = when (types[i].first) {
                "activity" -> shown(R.id.activityDetailsTitle)
                "post" -> shown(R.id.newsDetailsTitle)
                "event" -> shown(R.id.eventDetailsTitle)
                "message" -> {
                    val chat = screen.requireView().findViewById<ChatView>(R.id.chat_view).messageView
                    later { chat.childCount > 0 }
                    texts(chat).filter { it.startsWith("You're") }.toString()
                }
                "invoice" -> { home.assertPdfOpened(); "pdf" }
                else -> ShadowToast.getTextOfLatestToast()
            }
            if (screen !is NotificationFragment) home.onBackPressed()
            later { home.current() is NotificationFragment }
            screen.javaClass.simpleName + ": " + what
        }
        assertEquals(listOf("ActivityDetailsFragment: Meal", "NewsDetailsFragment: Welcome back", "EventDetailsFragment: Zoo trip",
            "ConversationFragment: [You're welcome. Have a nice day.]", "NotificationFragment: pdf", "NotificationFragment: " + home.getString(R.string.noTypeAvailable)), opened)
    }
}
