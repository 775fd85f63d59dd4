/*
 * Shared helpers for the Robolectric tests in this package. Requests run on real threads while the
 * main looper stays paused, so settle and later idle the looper repeatedly until a condition
 * holds, and most tests wait through them. signIn puts the seeded parent into Room and the
 * application globals before HomeScreen starts, and openHome builds on it. The remaining helpers
 * read the view tree, pick dates, register a PDF viewer and check what a notification opened.
 */
package com.valnovia.app4daycareparentapp

import Models.AppDatabase
import Models.UserInfoModel
import android.app.DatePickerDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import com.github.bassaer.chatmessageview.view.ChatView
import com.squareup.picasso.PicassoProvider
import com.wang.avi.AVLoadingIndicatorView
import java.io.File
import java.time.Duration
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Runs the main looper while the app's requests and background tasks finish on their own threads,
 * until done() holds or ten seconds pass; then runs it once more.
 */
fun settle(done: () -> Boolean) {
    // The ten-second limit is a deadline and not a failure: when it passes, settle returns and the
    // caller's assertions report what went wrong.
    val end = System.currentTimeMillis() + 10000
    do {
        shadowOf(Looper.getMainLooper()).idle()
        // The sleep gives worker threads time to post their results, which idle alone would not
        // wait for.
        Thread.sleep(50)
    } while (!done() && System.currentTimeMillis() < end)
    // The final idle runs whatever was posted in the round where done() became true.
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * The seeded parent of the server stand-in, stored in Room and the globals as a login leaves it.
 * Also creates Picasso's provider, which Android creates from the manifest and Robolectric does not.
 */
fun signIn(): GlobalVariableClass {
    val app = RuntimeEnvironment.getApplication() as GlobalVariableClass
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    val user = UserInfoModel(1, "Sarah Miller", "parent", "sarah@mail.example", "+1 555 0111", "en", "parent1.png", "",
        "", "", "2024-01-10 09:00:00", "Architect", "parent-token-1", "sunshine", "")
    // allowMainThreadQueries lets the insert run on the test thread.
    Room.databaseBuilder(app, AppDatabase::class.java, "user_info").allowMainThreadQueries().build().userDao().insertUser(user)
    // The !! make signIn fail at once if the model holds null for a field the globals need.
    app.userToken = user.userToken!!
    app.dayCareCode = user.daycareCode!!
    app.userImage = user.userImage!!
    app.userName = user.userName!!
    app.userJobTitle = user.userJobTitle!!
    app.userEmail = user.userEmail!!
    app.userKey = user.userKey!!
    app.userMobile = user.userMobile!!
    return app
}

/** Lets the main looper run for a second, for what may still arrive. */
fun pause() = repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }

/** A list at its end scrolled up a little and down again: one more downward scroll at the end. */
fun RecyclerView.nudge() { scrollBy(0, -100); scrollBy(0, 100) }

/** The app's log file, which names each request's URL. */
fun requestLog(): String = File(RuntimeEnvironment.getApplication().filesDir, "log.txt").readText()

/** settle, with the paused clock moving on so that delayed posts and layout passes run too. */
fun later(done: () -> Boolean) = settle { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }

/** The screen showing in HomeScreen's navigation host. */
fun HomeScreen.current(): Fragment? =
    supportFragmentManager.findFragmentById(R.id.fl_mainFragmentView)!!.childFragmentManager.primaryNavigationFragment

/**
 * HomeScreen with the signed-in parent, once the home feed has its daycare header. (Leaving home before
 * the header arrives crashes ActivitiesFragment: its callbacks need its view.)
 */
fun openHome(): HomeScreen {
    signIn()
    val home = Robolectric.buildActivity(HomeScreen::class.java).setup().get()
    // The daycare header's text is the sign that the home feed has answered.
    settle { home.findViewById<TextView>(R.id.daycareTitle)?.text?.isNotEmpty() == true }
    return home
}

/** The texts shown under a view, in order. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Picks a date in a DateTimeField's field as a user does: tap, set the picker, OK. */
fun pickDate(field: View, date: LocalDate) {
    field.findViewById<View>(R.id.tv_dateLabel).performClick()
    (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
        // The picker counts months from 0, so March, monthValue 3, is set as 2.
        updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }
    // Idling delivers the date-set callback to the field.
    shadowOf(Looper.getMainLooper()).idle()
}

/** FileProvider caches its roots statically, and each Robolectric test has new storage folders. */
fun clearFileProviderRoots() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/** Lets ACTION_VIEW of application/pdf resolve, as a PDF viewer on a device does; forgets earlier tests' FileProvider roots. */
fun HomeScreen.addPdfViewer() {
    clearFileProviderRoots()
    // Only the filter below matters for resolving the intent; the component is never started.
    val viewer = ComponentName("viewer.example", "viewer.example.PdfActivity")
    shadowOf(packageManager).addActivityIfNotPresent(viewer)
    shadowOf(packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("application/pdf") })
}

/** Waits for the PDF view request and checks that its file is a PDF in the app's Files folder. */
fun HomeScreen.assertPdfOpened() {
    var started: Intent? = null
    // nextStartedActivity hands out one intent per call, so the last non-null one is kept across
    // rounds until a view intent turns up.
    later { started = shadowOf(this).nextStartedActivity ?: started; started?.action == Intent.ACTION_VIEW }
    assertEquals(Intent.ACTION_VIEW, started!!.action)
    assertEquals("application/pdf", started!!.type)
    // The file is found by the URI's last segment, under the app-named folder's Media/Files in
    // external storage.
    val file = File(Environment.getExternalStorageDirectory(), getString(R.string.app_name) + "/Media/Files/" + started!!.data!!.lastPathSegment)
    // Every PDF file starts with %PDF, so the first four characters show a real PDF was saved.
    assertEquals("%PDF", file.readText().take(4))
}

/**
 * What the screen opened for a notification of this type shows, once loaded: the details title, or the
 * conversation's "You're ..." bubbles; null for other types.
 */
fun notifiedText(type: String, screen: Fragment): String? {
    // Waits for the view's text to be non-empty, then returns it.
    fun shown(id: Int): String {
        later { screen.requireView().findViewById<TextView>(id).text.isNotEmpty() }
        return screen.requireView().findViewById<TextView>(id).text.toString()
    }
    return when (type) {
        "activity" -> shown(R.id.activityDetailsTitle)
        "post" -> shown(R.id.newsDetailsTitle)
        "event" -> shown(R.id.eventDetailsTitle)
        "message" -> {
            val chat = screen.requireView().findViewById<ChatView>(R.id.chat_view).messageView
            later { chat.childCount > 0 }
            // Only bubbles starting with You're are kept, and the list's toString gives the
            // bracketed form the tests compare.
            texts(chat).filter { it.startsWith("You're") }.toString()
        }
        else -> null
    }
}

/** Whether a loading indicator shows under the view: the screen still waits for its data. */
fun loading(v: View): Boolean =
    v is AVLoadingIndicatorView && v.visibility == View.VISIBLE || v is ViewGroup && (0 until v.childCount).any { loading(v.getChildAt(it)) }
