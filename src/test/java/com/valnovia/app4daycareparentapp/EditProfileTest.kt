/*
 * Walks the profile screen end to end on a real HomeScreen. It reads the stored user's fields,
 * saves two mobile numbers and checks that each reached both the toast and Room. It then changes
 * the picture through the camera permission, the image picker, the crop screen and the upload.
 * State is shared between the application object, the Room "user_info" database and the fragment
 * on screen. The steps must run in order, because each screen is reached from the previous one's
 * result.
 */
package com.valnovia.app4daycareparentapp

import Models.AppDatabase
import android.Manifest
import android.os.Environment
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import androidx.room.Room
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePickerActivity
import java.io.File
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The profile, edited and saved; its picture changed through the picker and the crop screen, rendered as the start command renders. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditProfileTest {

    @Test
    fun profileIsSavedAndItsPictureChanged() {
        val home = openHome()
        val app = home.application as GlobalVariableClass
        val stored = Room.databaseBuilder(app, AppDatabase::class.java, "user_info").allowMainThreadQueries().build().userDao()
        home.onNavigationItemSelected(home.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_profile_fragment))
        settle { home.current()!! is EditProfileFragment }
        val profile = home.current() as EditProfileFragment
        val mobile = profile.requireView().findViewById<TextInputLayout>(R.id.mobileNumber).editText!!
        assertEquals("Sarah Miller", profile.requireView().findViewById<TextInputLayout>(R.id.parentName).editText!!.text.toString())
        assertEquals("+1 555 0111", mobile.text.toString())

        // Edit and save; then put the shared server's value back the same way.
        for (number in listOf("+1 555 0999", "+1 555 0111")) {
            // Resetting toasts before each save means the wait can only be met by this save's
            // toast, not the previous one.
            ShadowToast.reset()
            mobile.setText(number)
            profile.requireView().findViewById<Button>(R.id.saveInfoButton).performClick()
            // The condition needs both the toast and the stored number, so neither assertion below
            // runs before its update has landed.
            settle { ShadowToast.getTextOfLatestToast() != null && stored.getUser().userMobile == number }
            assertEquals(app.getString(R.string.profileChangedSuccessfully), ShadowToast.getTextOfLatestToast())
            assertEquals(number, stored.getUser().userMobile)
        }

        // Change the picture: the permission, the picker, the crop screen, the upload.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The pictures folder is created if absent, and a 40 by 30 JPEG is written into it, so the
        // picker's file list has a known entry to click.
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
        val photo = File(pictures, "photo.jpg")
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo)
        // Drains every intent started so far, so that nothing left over from setup is mistaken for
        // the picker launch.
        while (shadowOf(home).nextStartedActivity != null) { }
        profile.requireView().findViewById<Button>(R.id.changePictureButton).performClick()
        val pick = shadowOf(home).nextStartedActivityForResult
        assertEquals(ImagePickerActivity::class.java.name, pick.intent.component!!.className)
        val picker = Robolectric.buildActivity(ImagePickerActivity::class.java, pick.intent).setup().get()
        val files = picker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        // first throws if photo.jpg is not listed, which fails the test here rather than at a
        // later, less clear step.
        val index = (0 until files.adapter.count).first { (files.adapter.getItem(it) as File).name == "photo.jpg" }
        // performItemClick runs the list's item click listener even with a null view, and that
        // click must finish the picker, as asserted next.
        files.performItemClick(null, index, index.toLong())
        assertTrue(picker.isFinishing)
        // receiveResult hands the picker's result to home together with the original request
        // intent, and home must respond by showing the crop screen.
        shadowOf(home).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        settle { home.current()!! is CropImageFragment }
        val crop = home.current()!!
        assertTrue(crop is CropImageFragment)

        // The old image path is kept so the wait below can tell the uploaded path from it.
        val before = app.userImage
        crop.requireView().findViewById<Button>(R.id.saveCroppedImageButton).performClick()
        settle { app.userImage != before && home.current()!! is EditProfileFragment }
        assertNotEquals(before, app.userImage)
        assertTrue(app.userImage.endsWith(".jpg"))
        assertTrue(home.current()!! is EditProfileFragment)
        // The stored user is awaited separately, since the condition above only covers the
        // app-level field and the screen.
        settle { stored.getUser().userImage == app.userImage }
        assertEquals(app.userImage, stored.getUser().userImage)
    }
}
