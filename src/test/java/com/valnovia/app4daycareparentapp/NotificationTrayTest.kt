/*
 * Starts HomeScreen once for each notification type, with the type and id extras a tray
 * notification carries, and records which screen opened and what it shows. Each round builds its
 * own activity, waits for its data, goes Up to home and destroys the activity before the next
 * round. Invoices show no text, so that round instead checks that a PDF view intent was started.
 */
package com.valnovia.app4daycareparentapp

import android.content.Intent
import android.os.Looper
import androidx.navigation.findNavController
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationTrayTest {

    /** HomeScreen started with a notification's type and id opens that item's screen; Up then returns home. */
    @Test
    fun aTrayNotificationOpensItsScreen() {
        signIn()
        val opened = listOf("activity" to "1", "post" to "1", "event" to "2", "message" to "1", "invoice" to "1").map { (type, id) ->
            val intent = Intent(RuntimeEnvironment.getApplication(), HomeScreen::class.java).putExtra("type", type).putExtra("id", id)
            val controller = Robolectric.buildActivity(HomeScreen::class.java, intent)
            // The viewer is registered before setup so that it is in place when the activity
            // starts acting on the extras.
            controller.get().addPdfViewer()
            val home = controller.setup().get()
            // Moving the clock 200 ms lets delayed posts run, so the navigation to the notified
            // screen has happened.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            val screen = home.current()!!
            val what = notifiedText(type, screen) ?: run { home.assertPdfOpened(); "pdf" }
            // Waits until no loading indicator shows; a view that is null counts as not done.
            later { screen.view?.let { loading(it) } == false }
            home.onSupportNavigateUp()
            // later { true } runs one round of clock and looper so the Up navigation completes.
            later { true }
            assertEquals(R.id.nav_home, home.findNavController(R.id.fl_mainFragmentView).currentDestination!!.id)
            // Tearing each activity down keeps its late callbacks out of the next round.
            controller.pause().stop().destroy()
            screen.javaClass.simpleName + ": " + what
        }
        assertEquals(listOf("ActivityDetailsFragment: Meal", "NewsDetailsFragment: Welcome back", "EventDetailsFragment: Zoo trip",
            "ConversationFragment: [You're welcome. Have a nice day.]", "InvoicesFragment: pdf"), opened)
    }
}
