/*
 * Shows the signed-in parent's profile picture, name, email, mobile number and username, and lets
 * them edit and save these. The view is inflated once and kept in viewFragment, and viewCreated
 * makes sure listeners and the Room DAO are set up only on the first onViewCreated. Form values
 * come from the application-wide GlobalVariableClass each time the screen is created or resumed.
 * Saving posts the four fields with the user token, and on success writes the response's data
 * object into the local user row on a background thread. Changing the picture asks for camera
 * permission and opens ImagePicker; the chosen file is re-saved with its rotation and passed to
 * the crop screen by navigation.
 */
package com.valnovia.app4daycareparentapp

import Models.AppDatabase
import Models.UserInfoInterface
import Models.UserInfoModel

import Utils.UtilsClass

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.room.Room

import com.afollestad.materialdialogs.MaterialDialog
import com.anthonycr.grant.PermissionsResultAction
import com.balysv.materialripple.MaterialRippleLayout
import com.google.android.material.textfield.TextInputLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.nguyenhoanglam.imagepicker.model.Image
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePicker
import com.squareup.picasso.Picasso
import com.wang.avi.AVLoadingIndicatorView

import java.util.ArrayList
import java.util.HashSet

import org.jetbrains.anko.doAsync
import org.json.JSONObject

class EditProfileFragment : Fragment(){

    /**
     * Room DAO built in onViewCreated; the save success path reads and updates the user row
     * through it.
     */
    private lateinit var db : UserInfoInterface
    private lateinit var user : UserInfoModel
    private lateinit var globalVariableClass : GlobalVariableClass
    /**
     * Cached root view, returned again by onCreateView so typed text survives a return from the
     * back stack; set to null in onDetach.
     */
    private var viewFragment: View? = null
    /**
     * Pending permission state handed to UtilsClass.requestPermissions on each picture request;
     * both collections are emptied and set to null in onDetach.
     */
    private var mPendingActions : ArrayList<PermissionsResultAction>? = ArrayList<PermissionsResultAction>(1)
    private var mPendingRequests : HashSet<String>? = HashSet<String>(1)
    /**
     * False until the first onViewCreated, then true; set to null in onDetach together with the
     * cached view.
     */
    private var viewCreated : Boolean? = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflating only when nothing is cached means the same view comes back, and onViewCreated
        // then skips its setup because viewCreated is already true.
        if(viewFragment == null)
            viewFragment = inflater.inflate(R.layout.edit_profile_fragment, container, false)
        return viewFragment
    }

    override fun onResume() {
        super.onResume()
        // Reassigned before filling, because the lateinit property must be set before
        // fillDefaultValues reads it; onViewCreated does the same since it runs before the first
        // onResume.
        globalVariableClass = activity?.application as GlobalVariableClass
        fillDefaultValues()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if(!viewCreated!!) {
            viewCreated = true
            super.onViewCreated(view, savedInstanceState)
            setHasOptionsMenu(false)
            // The progress indicator starts hidden and is shown only while a save request is
            // running.
            requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_profileIndicator)?.hide()

            // Create Database Handler
            db = Room.databaseBuilder(
                activity as AppCompatActivity,
                AppDatabase::class.java,
                "user_info"
            ).build().userDao()
            doAsync {
                // The user row is loaded off the main thread.
                user = db.getUser()
            }

            // Taps on the background containers and cards hide the keyboard and take focus off
            // every field.
            requireView().findViewById<ConstraintLayout>(R.id.editProfileMainLayout).setOnClickListener {
                clearFocus()
            }
            requireView().findViewById<ScrollView>(R.id.editProfileMainScrollView).setOnClickListener {
                clearFocus()
            }
            requireView().findViewById<CardView>(R.id.basicInformationCardView).setOnClickListener {
                clearFocus()
            }
            requireView().findViewById<CardView>(R.id.profileDetailsCardView).setOnClickListener {
                clearFocus()
            }
            // clearFocus runs for any editor action, but only Done starts a save and consumes the
            // event; other actions return false so default handling still applies.
            requireView().findViewById<TextInputLayout>(R.id.mobileNumber).editText?.setOnEditorActionListener { v, actionId, event ->
                clearFocus()
                when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> {
                        editUserInformation()
                        return@setOnEditorActionListener true
                    }
                    else -> return@setOnEditorActionListener false
                }
            }
            // The ripple layout and the button inside it both start the same save, and the picture
            // controls below are paired the same way.
            requireView().findViewById<MaterialRippleLayout>(R.id.saveInfo).setOnClickListener {
                editUserInformation()
            }
            requireView().findViewById<Button>(R.id.saveInfoButton).setOnClickListener {
                editUserInformation()
            }
            requireView().findViewById<MaterialRippleLayout>(R.id.changePicture).setOnClickListener {
                changeProfilePicture()
            }
            requireView().findViewById<Button>(R.id.changePictureButton).setOnClickListener {
                changeProfilePicture()
            }
            globalVariableClass = activity?.application as GlobalVariableClass
            fillDefaultValues()
        }
    }

    /**
     * Any result that carries data is treated as an image-picker result; requestCode and
     * resultCode are not checked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(data != null)
            setImageForCrop(data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDetach() {
        super.onDetach()
        mPendingActions!!.clear()
        mPendingActions = null
        mPendingRequests!!.clear()
        mPendingRequests = null
        viewCreated = null
        viewFragment = null
    }

    private fun setImageForCrop(data: Intent) {
        // The picker runs in single-image mode, so only the first entry of the list under this key
        // is used; a missing extra makes images!! throw.
        val images = data.getParcelableArrayListExtra<Image>("ImagePickerImages")
        // The file is rewritten with its rotation, so the picture that the crop screen decodes
        // from its path carries that rotation.
        UtilsClass
            .reSaveBitmap(
                images!![0].path,
                UtilsClass.getRotation(images[0].path))
        // Navigation goes through the activity's host view, and the crop screen gets the path
        // under the key "imagePath".
        activity?.findNavController(R.id.fl_mainFragmentView)?.navigate(
            R.id.nav_to_crop_image_fragment,
            bundleOf("imagePath" to images[0].path)
        )
    }

    /**
     * Request code 1 is used, and the second callback is empty.
     */
    private fun changeProfilePicture() {
        UtilsClass.requestPermissions(
            context as AppCompatActivity,
            arrayOf(Manifest.permission.CAMERA),
            {
                // Starting the picker from this fragment sends its result back to this fragment's
                // onActivityResult.
                ImagePicker.with(this) //  Initialize ImagePicker with the fragment
                    .setToolbarColor("#309ab5") //  Toolbar color
                    .setStatusBarColor("#000000") //  StatusBar color
                    .setToolbarTextColor("#FFFFFF") //  Toolbar text color
                    .setToolbarIconColor("#FFFFFF") //  Toolbar icon color
                    .setProgressBarColor("#309ab5") //  ProgressBar color
                    .setBackgroundColor("#FFFFFF") //  Background color
                    .setCameraOnly(false) //  Camera mode
                    .setMultipleMode(false) //  Select multiple images or single image
                    .setFolderMode(true) //  Folder mode
                    .setShowCamera(true) //  Show camera button
                    .setFolderTitle(context!!.getString(R.string.albumsTitle)) //  Folder title
                    .setImageTitle(context!!.getString(R.string.imagesTitle)) //  Image title
                    .setDoneTitle(context!!.getString(R.string.submitText)) //  Done button title
                    .setAlwaysShowDoneButton(true) //  Always show done button
                    .setKeepScreenOn(false)
                    .start()
            },
            {}, 1, mPendingRequests, mPendingActions
        )
    }

    private fun editUserInformation() {
        // All four fields must be non-empty; if any is blank, the alert dialog in the else branch
        // is shown and no request is sent.
        if((requireView().findViewById<TextInputLayout>(R.id.mobileNumber)?.editText?.text?.isNotEmpty()!!) &&
           (requireView().findViewById<TextInputLayout>(R.id.parentName)?.editText?.text?.isNotEmpty()!!) &&
           (requireView().findViewById<TextInputLayout>(R.id.email)?.editText?.text?.isNotEmpty()!!) &&
           (requireView().findViewById<TextInputLayout>(R.id.username)?.editText?.text?.isNotEmpty()!!)) {
            requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_profileIndicator)?.show()
            // Field texts are sent as name, email, mobile and username pairs, in that order.
            val parameters = ArrayList<Pair<String,String>>()
            parameters.add(Pair("name",requireView().findViewById<TextInputLayout>(R.id.parentName).editText?.text.toString()))
            parameters.add(Pair("email", requireView().findViewById<TextInputLayout>(R.id.email).editText?.text.toString() ))
            parameters.add(Pair("mobile", requireView().findViewById<TextInputLayout>(R.id.mobileNumber).editText?.text.toString()))
            parameters.add(Pair("username",requireView().findViewById<TextInputLayout>(R.id.username).editText?.text.toString()))
            // The user token goes in the token header, and the fragment name is passed as a tag
            // along with the endpoint and method.
            UtilsClass()
            .doPromise(activity!!, mapOf("token" to globalVariableClass.userToken),
                "EditProfileFragment","https://portal.example/api/profile/edit",
                "POST", dataArray = parameters)
            .success {
                // The cached view stays while this screen is on the back stack.
                activity?.runOnUiThread {
                    viewFragment?.findViewById<AVLoadingIndicatorView>(R.id.pb_profileIndicator)?.hide()
                    Toast.makeText(activity,
                        getString(R.string.profileChangedSuccessfully),
                        Toast.LENGTH_LONG).show()
                    doAsync {
                        // The row is read here, on this thread, so a save needs no earlier load.
                        val user = db.getUser()
                        // Here it is the promise's success value; the cast throws on this
                        // background thread if that value is not a JSONObject.
                        val response = it as JSONObject
                        // optJSONObject returns null when the response has no data object; then
                        // each optString call is skipped and all four columns are set to null.
                        val data = response.optJSONObject("data")
                        user.userMobile = data?.optString("mobile")
                        user.userName = data?.optString("name")
                        user.userEmail = data?.optString("email")
                        user.userKey = data?.optString("username")
                        // This block writes only the Room row and does not change
                        // GlobalVariableClass, which is what fillDefaultValues reads on the next
                        // resume.
                        db.updateUser(user)
                    }
                }
            }
            .fail {
                activity?.runOnUiThread {
                    viewFragment?.findViewById<AVLoadingIndicatorView>(R.id.pb_profileIndicator)?.hide()
                    // The error from the failed request is handed to showErrorDialog after the
                    // indicator is hidden on the UI thread.
                    doAsync {
                        UtilsClass
                            .showErrorDialog(it,activity!!)
                    }
                }
            }
        } else {
            // Shown when a required field is empty.
            MaterialDialog(activity!!).show {
                cornerRadius(10f)
                title(res = R.string.alert)
                message(res = R.string.fillRequiredFields)
                positiveButton(res = R.string.ok)
            }
        }
    }

    private fun fillDefaultValues() {
        // The small version of the user's image is loaded from a path built from the daycare code
        // and image name; fit scales it to the view's measured size, with a placeholder while
        // loading and a fallback drawable on error.
        Picasso
            .get()
            ?.load(
                "https://portal.example/uploads/" +
                        globalVariableClass.dayCareCode +
                        "/small/" +
                        globalVariableClass.userImage
            )
            ?.fit()
            ?.centerInside()
            ?.placeholder(R.drawable.loading_remote_images)
            ?.error(R.drawable.no_profile_image)
            ?.into(requireView().findViewById<RoundedImageView>(R.id.profilePicture))
        requireView().findViewById<TextView?>(R.id.profileName)?.text = globalVariableClass.userName
        // The literal text "null" counts as no value, so a job title of "null" hides profileType
        // instead of showing the word.
        if(globalVariableClass.userJobTitle.isNotEmpty() && globalVariableClass.userJobTitle != "null")
            requireView().findViewById<TextView?>(R.id.profileType)?.text = globalVariableClass.userJobTitle
        else
            requireView().findViewById<TextView>(R.id.profileType)?.visibility = View.GONE
        // A field is filled only when its global value is non-empty and not "null"; otherwise the
        // field keeps whatever text it already had.
        if(globalVariableClass.userName.isNotEmpty() && globalVariableClass.userName != "null")
            requireView().findViewById<TextInputLayout?>(R.id.parentName)?.editText?.setText(globalVariableClass.userName)
        if(globalVariableClass.userEmail.isNotEmpty() && globalVariableClass.userEmail != "null")
            requireView().findViewById<TextInputLayout?>(R.id.email)?.editText?.setText(globalVariableClass.userEmail)
        if(globalVariableClass.userMobile.isNotEmpty() && globalVariableClass.userMobile != "null")
            requireView().findViewById<TextInputLayout?>(R.id.mobileNumber)?.editText?.setText(globalVariableClass.userMobile)
        if(globalVariableClass.userKey.isNotEmpty() && globalVariableClass.userKey != "null")
            requireView().findViewById<TextInputLayout?>(R.id.username)?.editText?.setText(globalVariableClass.userKey)
    }

    private fun clearFocus() {
        // The keyboard is hidden using the window token of the view that currently has focus in
        // the activity.
        val imm: InputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(activity?.currentFocus?.windowToken, 0)
        // Each of the four input fields loses focus, so no cursor stays active after the keyboard
        // closes.
        requireView().findViewById<TextInputLayout?>(R.id.parentName)?.editText?.clearFocus()
        requireView().findViewById<TextInputLayout?>(R.id.email)?.editText?.clearFocus()
        requireView().findViewById<TextInputLayout?>(R.id.mobileNumber)?.editText?.clearFocus()
        requireView().findViewById<TextInputLayout?>(R.id.username)?.editText?.clearFocus()
    }
}
