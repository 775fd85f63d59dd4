/*
 * Shows one child's details screen: a photo, name and class, a row of parent photos, and a list of
 * basic information rows. On the first view creation, the screen is filled from the navigation
 * arguments. A swipe-to-refresh reloads the same fields from the server by the child's id and
 * redraws them into the cached view. The root view and a setup flag are kept across view
 * re-creation, so coming back from the back stack reuses the already filled screen. Both paths add
 * parent photos through getChildParent, and each photo opens the parent details screen with that
 * parent's fields as arguments.
 */
package com.valnovia.app4daycareparentapp

import Adapters.ChildBasicInformationAdapters
import Models.basicInformationModels
import Utils.UtilsClass
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONObject

class ChildDetailsFragment : Fragment() {

    /**
     * Set in the first onViewCreated. It must be set before a refresh or getChildDetailsData runs,
     * because both read the user token or the day care code from it.
     */
    private lateinit var globalVariableClass: GlobalVariableClass

    /**
     * The inflated root, kept from the first onCreateView until onDestroy. The async callbacks
     * check it for null to learn whether the screen still exists.
     */
    private var viewFragment: View? = null
    /**
     * Starts false, becomes true after the one-time setup, and is set to null in onDestroy.
     */
    private var viewCreated: Boolean? = false

    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle? ): View? {

        // Inflates only when no cached view exists, so later calls hand back the same view with
        // its content still filled in.
        if (viewFragment == null) {

            viewFragment = inflater.inflate( R.layout.child_details_fragment, container, false);

        }

        return viewFragment;
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Runs the setup once per fragment instance. Without this guard, a re-created view would
        // get its parent images added to the container a second time.
        if (!viewCreated!!) {

            viewCreated = true;

            super.onViewCreated(view, savedInstanceState)

            this.setHasOptionsMenu(false)

            // The cast throws if the activity is gone or its application is not a
            // GlobalVariableClass.
            globalVariableClass = activity?.application as GlobalVariableClass

            // Context.getColor needs API 23, so older versions fall back to a fixed color value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setColorSchemeColors(
                    activity!!.getColor(R.color.colorPrimary)
                )

            } else {

                requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setColorSchemeColors(
                        Color.parseColor("#5C77C5")
                    )

            }

            // Only a pull-to-refresh contacts the server; the first display uses only the
            // arguments.
            requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).setOnRefreshListener {

                getChildDetailsDataFromAPI()
            }

            // Show the Child Details passed in the arguments
            getChildDetailsData()

        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Clearing these makes late network callbacks find no view and skip their UI work.
        viewCreated = null
        viewFragment = null
    }

    // Get the Child Details Data
    private fun getChildDetailsDataFromAPI() {

        val uc = UtilsClass()

        // The server request carries the user token as a header.
        val headers = mapOf(
            "token" to globalVariableClass.userToken)

        // The child id comes from the arguments and defaults to 0 when the key is absent. Both
        // handlers post their view work to the UI thread.
        uc.doPromise(activity!!, headers, "ChildDetailsFragment", "https://app.parentportal.example/api/parents/children/" + arguments?.getInt("childId", 0) )
            .success { result ->

                val childDetailsJsonObject = (result as JSONObject)
                // optJSONObject gives null when "attributes" is missing, so the reads below go
                // through ?. calls.
                val childDetailsJsonAttributesObject = childDetailsJsonObject.optJSONObject("attributes")

                try {

                    // To Run on UI Thread, into the cached view, which stays while this screen is on
                    // the back stack; once it is destroyed, nothing.
                    this.getActivity()?.runOnUiThread {
                        // Skips the update when onDestroy has already dropped the cached view.
                        if (viewFragment == null) return@runOnUiThread

                        // Set Child Image
                        Picasso.get().load( "https://app.parentportal.example/uploads/" + globalVariableClass.dayCareCode + "/small/" + childDetailsJsonAttributesObject?.optString("image"))?.fit()?.centerInside()
                            ?.placeholder(R.drawable.loading_remote_images)?.error(UtilsClass.getChildDefaultImage(childDetailsJsonAttributesObject?.optString("gender")))
                            ?.into( viewFragment!!.findViewById<RoundedImageView>(R.id.childImage) )

                        // Set Child Name
                        viewFragment!!.findViewById<TextView>(R.id.childName)?.apply {
                            // Joins the two names with one space, so first_name "X" and last_name
                            // "Y" show as "X Y".
                            text = childDetailsJsonAttributesObject?.optString("first_name") + " " + childDetailsJsonAttributesObject?.optString("last_name")
                        }

                        // Set Class Number
                        viewFragment!!.findViewById<TextView>(R.id.childClass)?.apply {
                            // Reads relationships.group.attributes.title and prefixes it with the
                            // class label and ": ".
                            text = getString(R.string.classNumber) + ": " + childDetailsJsonObject.optJSONObject("relationships")?.optJSONObject("group")?.optJSONObject("attributes")?.optString("title")
                        }

                        // Clears the old parent images first. Otherwise each refresh would append
                        // another full set.
                        viewFragment!!.findViewById<LinearLayout>(R.id.parentContainer).removeAllViews()

                        // Get child parents; a child without a parents list gets none.
                        getChildParent( (childDetailsJsonObject.optJSONObject("relationships")?.optJSONArray("parents"))?.toString() ?: "[]")

                        // Set View for basic information RecyclerView
                        viewFragment!!.findViewById<RecyclerView>(R.id.childRecyclerView)?.apply {

                            // Needed before the adapter can lay out rows. It is set again on every
                            // refresh.
                            layoutManager = LinearLayoutManager(activity)

                        }

                        // Set data for basic information RecyclerView
                        viewFragment!!.findViewById<RecyclerView>(R.id.childRecyclerView)?.apply {

                            // Builds eleven rows in a fixed order, the same order
                            // setBasicInformationDetails uses: gender, age, birth date,
                            // nationality, nationality id, place of birth, languages, id number,
                            // join date, end date, blood type. Missing fields show as empty text.
                            adapter = ChildBasicInformationAdapters( arrayListOf( basicInformationModels(R.drawable.gender, getString(R.string.gender), childDetailsJsonAttributesObject?.optString("gender", "")!!), basicInformationModels(R.drawable.baby_boy, getString(R.string.childAge), childDetailsJsonAttributesObject.optString("age", "")),
                                basicInformationModels(R.drawable.birth_date_icon, getString(R.string.birthDate), childDetailsJsonAttributesObject.optString("birth_date", "")), basicInformationModels(R.drawable.nationality, getString(R.string.nationality), childDetailsJsonAttributesObject.optString("nationality", "")),
                                basicInformationModels(R.drawable.nationality_id,  getString(R.string.nationalityId), childDetailsJsonAttributesObject.optString("national_id", "")), basicInformationModels(R.drawable.birth, getString(R.string.placeOfBirth), childDetailsJsonAttributesObject.optString("place_of_birth", "")),
                                basicInformationModels(R.drawable.languages, getString(R.string.languages), childDetailsJsonObject.optJSONObject("attributes")?.optString("languages_spoken", "")!!), basicInformationModels(R.drawable.id_number, getString(R.string.idNumber), childDetailsJsonAttributesObject.optString("id_number", "")),
                                basicInformationModels(R.drawable.join_date, getString(R.string.joinDate), childDetailsJsonAttributesObject.optString("start_date", "")), basicInformationModels(R.drawable.end_date, getString(R.string.endDate), childDetailsJsonAttributesObject.optString("end_date", "")),  basicInformationModels(R.drawable.blood, getString(R.string.blood), childDetailsJsonAttributesObject.optString("blood_type", ""))), activity )

                        }

                        // To turn OFF the Refresh Swipe Layout when the page is done loading
                        viewFragment!!.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).isRefreshing = false

                    }

                }

                catch (e: Exception) {

                    // Stops the refresh spinner even when the update fails, so it doesn't spin
                    // forever.
                    this.getActivity()?.runOnUiThread {

                        // To turn OFF the Refresh Swipe Layout when the page is done loading
                        viewFragment?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false

                    }


                    // Logs the exception under this screen's tag.
                    UtilsClass.writeLogs( activity, "", "ChildDetailsFragment", null, false, null, e)
                }

            }
            .fail { response ->

                    // To Run on UI Thread
                    this.getActivity()?.runOnUiThread {

                        // To turn OFF the Refresh Swipe Layout when the page is done loading
                        viewFragment?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false

                        this.doAsync{

                            UtilsClass.showErrorDialog(response, activity as AppCompatActivity)

                        }

                    }

                }

    }

    // Get the Child Details Data
    private fun getChildDetailsData() {

        // Set Child Image
        Picasso.get().load( "https://app.parentportal.example/uploads/" + globalVariableClass.dayCareCode + "/small/" + arguments?.getString("childImage", "")!!)?.fit()?.centerInside()
            ?.placeholder(R.drawable.loading_remote_images)?.error(UtilsClass.getChildDefaultImage( arguments?.getString("childGender", "")!! ))
            ?.into( requireView().findViewById<RoundedImageView>(R.id.childImage) )

        // Set Child Name
        requireView().findViewById<TextView>(R.id.childName)?.apply {
            // The arguments default to "". The !! throws only if the fragment was created with no
            // arguments bundle at all.
            text = arguments?.getString("childName", "")!!
        }

        // Set Class Number
        requireView().findViewById<TextView>(R.id.childClass)?.apply {
            // Shows the class label, ": ", then the class passed in, with the same layout the
            // server refresh uses.
            text = getString(R.string.classNumber) + ": " + arguments?.getString("childClass", "")!!
        }

        // Get child parents
        getChildParent(arguments?.getString("childParents"))

        // Set data for basic information RecyclerView
        setBasicInformationDetails()

    }

    // To set Basic Information RecyclerView
    private fun setBasicInformationDetails() {

        // Set View for basic information RecyclerView
        requireView().findViewById<RecyclerView>(R.id.childRecyclerView)?.apply {

            layoutManager = LinearLayoutManager(activity)

        }

        // Set data for basic information RecyclerView
        requireView().findViewById<RecyclerView>(R.id.childRecyclerView)?.apply {

            // Each key here must match a key the opening screen puts in the arguments. A missing
            // key shows an empty row rather than failing.
            adapter = ChildBasicInformationAdapters( arrayListOf( basicInformationModels(R.drawable.gender, getString(R.string.gender), arguments?.getString("childGender", "")!!), basicInformationModels(R.drawable.baby_boy, getString(R.string.childAge), arguments?.getString("childAge", "")!!),
                basicInformationModels(R.drawable.birth_date_icon, getString(R.string.birthDate), arguments?.getString("childBirthDate", "")!!), basicInformationModels(R.drawable.nationality, getString(R.string.nationality), arguments?.getString("childNationality", "")!!),
                basicInformationModels(R.drawable.nationality_id,  getString(R.string.nationalityId), arguments?.getString("childNationalityId", "")!!), basicInformationModels(R.drawable.birth, getString(R.string.placeOfBirth), arguments?.getString("childPlaceOfBirth", "")!!),
                basicInformationModels(R.drawable.languages, getString(R.string.languages), arguments?.getString("childLanguages", "")!!), basicInformationModels(R.drawable.id_number, getString(R.string.idNumber), arguments?.getString("childIdNumber", "")!!),
                basicInformationModels(R.drawable.join_date, getString(R.string.joinDate), arguments?.getString("childJoinDate", "")!!), basicInformationModels(R.drawable.end_date, getString(R.string.endDate), arguments?.getString("childEndDate", "")!!),  basicInformationModels(R.drawable.blood, getString(R.string.blood), arguments?.getString("childBloodType", "")!!) ), activity )

        }

    }

    // Add an image for each parent of the child, opening the Parent Details Fragment on click
    fun getChildParent(stringData:String?) {

        // The input must be JSON array text. "[]" gives no images, while null or malformed text
        // makes the constructor throw.
        val parentsArray = JSONArray(stringData)

        // Adds one image per array element, in array order, to the end of the parent container.
        for (i in 0 until parentsArray.length()) {

            // getJSONObject throws if an element is not a JSON object.
            val parentDetailsJsonObject = parentsArray.getJSONObject(i)

            val parentImageView = RoundedImageView(activity)
            parentImageView?.layoutParams =
                LinearLayout.LayoutParams(60, 60)
            // A radius of 30 is half the 60-pixel side, so each parent image is drawn as a circle.
            parentImageView?.cornerRadius = 30f

            val layoutParams = LinearLayout.LayoutParams(60, 60)
            layoutParams.setMargins(16, 0, 0, 0)

            // These params keep the 60 × 60 size and add a 16 px left margin. All these sizes are
            // raw pixels, not dp.
            parentImageView?.setLayoutParams(layoutParams)

            // When attributes are missing, the ?. reads below yield null. The image URL and the
            // bundle values then carry null instead of text.
            val parentDetailsJsonAttributesObject = parentDetailsJsonObject?.optJSONObject("attributes")

            // Set Parent Image
            Picasso.get().load("https://app.parentportal.example/uploads/" + globalVariableClass.dayCareCode + "/small/" + parentDetailsJsonAttributesObject?.optString("image"))?.fit()?.centerInside()
                ?.placeholder(R.drawable.loading_remote_images)?.error(R.drawable.no_profile_image)
                ?.into(parentImageView)

            // Bring Parent Details to the Front
            parentImageView.setOnClickListener {

                // Navigates through the activity's main nav host. The parent id defaults to 0 when
                // absent, and the other fields default to "" when their keys are missing.
                this.getActivity()?.findNavController( R.id.fl_mainFragmentView )?.navigate(R.id.nav_to_parent_details_fragment, bundleOf(
                    "parentId" to parentDetailsJsonObject.optInt("id", 0),
                    "parentImage" to parentDetailsJsonAttributesObject?.optString("image", ""),
                    "parentName" to parentDetailsJsonAttributesObject?.optString("name", ""),
                    "parentGender" to parentDetailsJsonAttributesObject?.optString("gender", ""),
                    "parentBirthDate" to parentDetailsJsonAttributesObject?.optString("birth_date", ""),
                    "parentNationality" to parentDetailsJsonAttributesObject?.optString("nationality", ""),
                    "parentNationalityId" to parentDetailsJsonAttributesObject?.optString("national_id", ""),
                    "parentPlaceOfBirth" to parentDetailsJsonAttributesObject?.optString("place_of_birth", ""),
                    "parentMobileNumber" to parentDetailsJsonAttributesObject?.optString("mobile", ""),
                    "parentPhoneNumber" to parentDetailsJsonAttributesObject?.optString("phone", ""),
                    "relation" to parentDetailsJsonAttributesObject?.optString("relation", ""),
                    "parentEmployerName" to parentDetailsJsonAttributesObject?.optString("employer_name", ""),
                    "parentBloodType" to parentDetailsJsonAttributesObject?.optString("blood_type", "")
                    ))

            }

            // Add new image for parent image
            viewFragment!!.findViewById<LinearLayout>(R.id.parentContainer).addView(parentImageView)

        }

    }

}
