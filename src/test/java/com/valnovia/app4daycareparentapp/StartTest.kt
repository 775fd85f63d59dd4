/*
 * Checks the launch path: the application class is GlobalVariableClass and the launcher intent
 * opens LoginActivity. The activity class is taken from the component the package manager
 * resolves, so a manifest change would show here. After settling, the decor view is drawn into an
 * ARGB bitmap at the configured 360x640 dp xhdpi size and written as a PNG. Native graphics mode
 * makes the drawing produce real pixels.
 */
package com.valnovia.app4daycareparentapp

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import java.io.FileOutputStream
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The activity the manifest marks MAIN/LAUNCHER opens the login screen, with
 * GlobalVariableClass as the Application. The README's start command runs this test alone and
 * gets the screen as a PNG (system property screenshot, target/start-screen.png by default).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    @Test
    fun launcherOpensTheLoginScreen() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is GlobalVariableClass)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch)
            .setup().get()
        assertTrue(activity is LoginActivity)
        // settle { false } runs the full ten seconds, so pending loads finish before the screen is
        // drawn.
        settle { false }

        val screen = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, for example 720x1280 px for 360x640 dp
        // at xhdpi's factor of 2.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // A relative path from the property is resolved against the working directory.
        val file = File(System.getProperty("screenshot", "target/start-screen.png")).absoluteFile
        file.parentFile.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to $file")
    }
}
