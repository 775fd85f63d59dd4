package com.valnovia.app4daycareparentapp

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper while the app's requests and background tasks finish on their own threads,
 * until done() holds or five seconds pass; then runs it once more.
 */
fun settle(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    do {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    } while (!done() && System.currentTimeMillis() < end)
    shadowOf(Looper.getMainLooper()).idle()
}
