// Stand-in for com.nguyenhoanglam:ImagePicker's picker screen (the library is not served here).
package com.nguyenhoanglam.imagepicker.ui.imagepicker

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Environment
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.nguyenhoanglam.imagepicker.model.Image
import java.io.File

/**
 * Lists the image files under the device's Pictures and DCIM folders with a thumbnail each; the
 * one tapped is returned as a one-item ArrayList<Image> under "ImagePickerImages".
 */
class ImagePickerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.getStringExtra(IMAGE_TITLE)?.let { title = it }
        intent.getStringExtra(TOOLBAR_COLOR)?.let { supportActionBar?.setBackgroundDrawable(ColorDrawable(Color.parseColor(it))) }
        intent.getStringExtra(STATUS_BAR_COLOR)?.let { window.statusBarColor = Color.parseColor(it) }
        if (intent.getBooleanExtra(KEEP_SCREEN_ON, false)) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Images are found by walking the Pictures and DCIM folders, unlike the library, which
        // queries MediaStore.
        val files = listOf(Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM).flatMap { dir ->
            Environment.getExternalStoragePublicDirectory(dir).walkTopDown()
                .filter { it.isFile && it.extension.lowercase() in IMAGE_EXTENSIONS }.toList()
        }
        val list = ListView(this)
        intent.getStringExtra(BACKGROUND_COLOR)?.let { list.setBackgroundColor(Color.parseColor(it)) }
        list.adapter = FileAdapter(files)
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(RESULT_OK, Intent().putParcelableArrayListExtra(EXTRA_IMAGES, arrayListOf(Image(files[position].absolutePath))))
            finish()
        }
        setContentView(list)
    }

    private inner class FileAdapter(private val files: List<File>) : BaseAdapter() {
        override fun getCount() = files.size
        override fun getItem(position: Int) = files[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val size = (72 * resources.displayMetrics.density).toInt()
            val row = LinearLayout(this@ImagePickerActivity)
            row.gravity = Gravity.CENTER_VERTICAL
            row.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT)
            val thumbnail = ImageView(this@ImagePickerActivity)
            thumbnail.scaleType = ImageView.ScaleType.CENTER_CROP
            thumbnail.setImageBitmap(decodeThumbnail(files[position].absolutePath, size))
            row.addView(thumbnail, LinearLayout.LayoutParams(size, size))
            val name = TextView(this@ImagePickerActivity)
            name.text = files[position].name
            name.setPadding(size / 4, 0, 0, 0)
            row.addView(name)
            return row
        }
    }

    private fun decodeThumbnail(path: String, size: Int): android.graphics.Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        val options = BitmapFactory.Options()
        options.inSampleSize = maxOf(1, minOf(bounds.outWidth, bounds.outHeight) / size)
        return BitmapFactory.decodeFile(path, options)
    }

    companion object {
        const val EXTRA_IMAGES = "ImagePickerImages"
        const val TOOLBAR_COLOR = "toolbarColor"
        const val STATUS_BAR_COLOR = "statusBarColor"
        const val BACKGROUND_COLOR = "backgroundColor"
        const val IMAGE_TITLE = "imageTitle"
        const val KEEP_SCREEN_ON = "keepScreenOn"
        private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp")
    }
}
