package com.valnovia.app4daycareparentapp

import Models.AppDatabase
import Models.UserInfoModel
import android.os.Looper
import androidx.room.Room
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper while the app's requests and background tasks finish on their own threads,
 * until done() holds or ten seconds pass; then runs it once more.
 */
fun settle(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    do {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    } while (!done() && System.currentTimeMillis() < end)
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
    Room.databaseBuilder(app, AppDatabase::class.java, "user_info").allowMainThreadQueries().build().userDao().insertUser(user)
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
