/*
 * Shows the picture at the "imagePath" argument. On save it decodes the picture again, crops it to
 * a square, writes it as a JPEG in the app's main folder and uploads that file as the profile
 * image under the "image" key. The image name the server returns goes to the application object
 * and to the stored Room user, and then the screen pops back. Local failures are logged, and
 * upload failures go to showErrorDialog.
 */
package com.valnovia.app4daycareparentapp

import Models.AppDatabase
import Models.UserInfoInterface
import Utils.UtilsClass
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.room.Room
import com.wang.avi.AVLoadingIndicatorView
import java.io.FileOutputStream
import org.jetbrains.anko.doAsync
import org.json.JSONObject

/**
 * Shows the picked picture (decoded from "imagePath"); save crops it to a centred square, uploads
 * it as the profile picture and goes back to the profile.
 */
class CropImageFragment : Fragment() {

    private lateinit var globalVariableClass: GlobalVariableClass
    /**
     * DAO of a Room database built here with the file name "user_info", the same name that
     * AppDatabase's table uses.
     */
    private lateinit var db: UserInfoInterface
    private var viewCreated = false
    private var viewFragment: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (viewFragment == null)
            viewFragment = inflater.inflate(R.layout.crop_image_fragment, container, false)
        return viewFragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (!viewCreated) {
            viewCreated = true
            super.onViewCreated(view, savedInstanceState)
            setHasOptionsMenu(false)
            globalVariableClass = activity?.application as GlobalVariableClass
            // Builds a fresh database instance on the first view creation, and it is used only
            // from doAsync.
            db = Room.databaseBuilder(activity as AppCompatActivity, AppDatabase::class.java, "user_info").build().userDao()
            // The spinner stays hidden until save is pressed.
            view.findViewById<AVLoadingIndicatorView>(R.id.pb_cropImageIndicator)?.hide()
            view.findViewById<ImageView>(R.id.cropImageView)?.setImageBitmap(BitmapFactory.decodeFile(arguments?.getString("imagePath")))
            view.findViewById<Button>(R.id.saveCroppedImageButton).setOnClickListener {
                saveImage()
            }
        }
    }

    private fun saveImage() {
        // A missing or undecodable file ends the save before the spinner shows.
        val bitmap = BitmapFactory.decodeFile(arguments?.getString("imagePath")) ?: return
        requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_cropImageIndicator)?.show()
        val imagePath = try {
            // The largest square centred on the picture, e.g. 400x300 keeps x 50..350.
            val side = Math.min(bitmap.width, bitmap.height)
            val square = Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
            // The millisecond timestamp gives each save its own file name in the folder that
            // createMainFolders returns.
            val path = UtilsClass(activity).createMainFolders() + "/profile_" + System.currentTimeMillis() + ".jpg"
            val fOut = FileOutputStream(path)
            // Quality 90. The stream is flushed and closed before the path is used, so the upload
            // reads a complete file.
            square.compress(Bitmap.CompressFormat.JPEG, 90, fOut)
            fOut.flush()
            fOut.close()
            path
        } catch (e: Exception) {
            // Any crop or write failure hides the spinner, is logged with the exception and skips
            // the upload.
            requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_cropImageIndicator)?.hide()
            UtilsClass.writeLogs(activity, "", "CropImageFragment", null, false, null, e)
            return
        }
        UtilsClass().doPromise(activity!!, mapOf("token" to globalVariableClass.userToken), "CropImageFragment",
            "https://portal.example/api/profile/image", "UPLOAD", imagePath = imagePath, imageKeyName = "image")
            .success {
                // The stored name is "" when the response has no data.image.
                val image = (it as JSONObject).optJSONObject("data")?.optString("image", "") ?: ""
                globalVariableClass.userImage = image
                // Room refuses queries on the main thread, so the stored user is updated in the
                // background.
                doAsync {
                    // With no stored user nothing is written.
                    db.getUser()?.let { user ->
                        user.userImage = image
                        db.updateUser(user)
                    }
                }
                activity?.runOnUiThread {
                    view?.findViewById<AVLoadingIndicatorView>(R.id.pb_cropImageIndicator)?.hide()
                    // Goes back to the screen before the crop once the upload has succeeded.
                    findNavController().popBackStack()
                }
            }
            .fail {
                activity?.runOnUiThread {
                    // The rejection value, the failed response, goes to showErrorDialog from a
                    // background task.
                    view?.findViewById<AVLoadingIndicatorView>(R.id.pb_cropImageIndicator)?.hide()
                    doAsync {
                        UtilsClass.showErrorDialog(it, activity as AppCompatActivity)
                    }
                }
            }
    }
}
