// Stand-in for com.nguyenhoanglam:ImagePicker's ImagePicker builder (the library is not served here).
package com.nguyenhoanglam.imagepicker.ui.imagepicker

import android.content.Intent
import androidx.fragment.app.Fragment

/**
 * Opens ImagePickerActivity for the fragment's result. The toolbar, status bar and background
 * colours, the image title and keep-screen-on are applied; the other options are accepted as-is
 * (single image, no camera).
 */
class ImagePicker private constructor(private val fragment: Fragment) {

    private val intent = Intent(fragment.requireContext(), ImagePickerActivity::class.java)

    fun setToolbarColor(color: String) = apply { intent.putExtra(ImagePickerActivity.TOOLBAR_COLOR, color) }
    fun setStatusBarColor(color: String) = apply { intent.putExtra(ImagePickerActivity.STATUS_BAR_COLOR, color) }
    fun setToolbarTextColor(color: String) = this
    fun setToolbarIconColor(color: String) = this
    fun setProgressBarColor(color: String) = this
    fun setBackgroundColor(color: String) = apply { intent.putExtra(ImagePickerActivity.BACKGROUND_COLOR, color) }
    fun setCameraOnly(cameraOnly: Boolean) = this
    fun setMultipleMode(multipleMode: Boolean) = this
    fun setFolderMode(folderMode: Boolean) = this
    fun setShowCamera(showCamera: Boolean) = this
    fun setFolderTitle(title: String) = this
    fun setImageTitle(title: String) = apply { intent.putExtra(ImagePickerActivity.IMAGE_TITLE, title) }
    fun setDoneTitle(title: String) = this
    fun setAlwaysShowDoneButton(alwaysShow: Boolean) = this
    fun setKeepScreenOn(keepScreenOn: Boolean) = apply { intent.putExtra(ImagePickerActivity.KEEP_SCREEN_ON, keepScreenOn) }

    fun start() {
        fragment.startActivityForResult(intent, RC_PICK_IMAGES)
    }

    companion object {
        const val RC_PICK_IMAGES = 100

        fun with(fragment: Fragment) = ImagePicker(fragment)
    }
}
