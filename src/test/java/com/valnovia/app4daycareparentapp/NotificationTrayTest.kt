package com.valnovia.app4daycareparentapp

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.github.bassaer.chatmessageview.view.ChatView
import androidx.navigation.findNavController
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The texts shown under a view, in order. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

@RunWith(RobolectricTestRunner::class)
class NotificationTrayTest {

    /** Job 15: HomeScreen started with a notification's type and id opens that item's screen; Up then returns home. */
    @Test
    fun aTrayNotificationOpensItsScreen() {
        signIn()
        val opened = listOf("activity" to "1", "post" to "1", "event" to "2", "message" to "1", "invoice" to "1").map { (type, id) ->
            val intent = Intent(RuntimeEnvironment.getApplication(), HomeScreen::class.java).putExtra("type", type).putExtra("id", id)
            val controller = Robolectric.buildActivity(HomeScreen::class.java, intent)
            controller.get().addPdfViewer()
            val home = controller.setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            val screen = home.current()!!
            fun shown(viewId: Int): String {
                later { screen.requireView().findViewById<TextView>(viewId).text.isNotEmpty() }
                return screen.requireView().findViewById<TextView>(viewId).text.toString()
            }
            val what = when (type) {
                "activity" -> shown(R.id.activityDetailsTitle)
                "post" -> shown(R.id.newsDetailsTitle)
                "event" -> shown(R.id.eventDetailsTitle)
                "message" -> {
                    val chat = screen.requireView().findViewById<ChatView>(R.id.chat_view).messageView
                    later { chat.childCount > 0 }
                    texts(chat).filter { it.startsWith("You're") }.toString()
                }
                else -> { home.assertPdfOpened(); "pdf" }
            }
            home.onSupportNavigateUp()
            later { true }
            assertEquals(R.id.nav_home, home.findNavController(R.id.fl_mainFragmentView).currentDestination!!.id)
            controller.pause().stop().destroy()
            screen.javaClass.simpleName + ": " + what
        }
        assertEquals(listOf("ActivityDetailsFragment: Meal", "NewsDetailsFragment: Welcome back", "EventDetailsFragment: Zoo trip",
            "ConversationFragment: [You're welcome. Have a nice day.]", "InvoicesFragment: pdf"), opened)
    }
}
