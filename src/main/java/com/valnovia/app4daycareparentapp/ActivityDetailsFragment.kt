/*
 * Fills one details layout either from the navigation arguments or, for a notification, from an
 * activity fetched from the API with the user's token. Both paths end in showActivity, which
 * writes the texts and loads the picture. The promise callbacks reach the views only through
 * runOnUiThread. The inflated view and the one-time setup in onViewCreated are kept for the
 * fragment's lifetime, so returning to it does not reload.
 */
package com.valnovia.app4daycareparentapp

import Utils.UtilsClass
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.squareup.picasso.Picasso
import com.wang.avi.AVLoadingIndicatorView
import org.jetbrains.anko.doAsync
import org.json.JSONObject

/**
 * One activity. From the feed all fields come as arguments; from a notification only
 * "activityId" (a String) and "isNotification" come, and the activity is loaded from the API.
 */
class ActivityDetailsFragment : Fragment() {

    /**
     * The application object, source of the user token and the daycare code.
     */
    private lateinit var globalVariableClass: GlobalVariableClass
    /**
     * Set on the first onViewCreated so that the setup below runs once per fragment instance.
     */
    private var viewCreated = false
    private var viewFragment: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Reuses the first inflated view when the fragment comes back from the back stack.
        if (viewFragment == null)
            viewFragment = inflater.inflate(R.layout.activity_details_fragment, container, false)
        return viewFragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (!viewCreated) {
            viewCreated = true
            super.onViewCreated(view, savedInstanceState)
            setHasOptionsMenu(false)
            globalVariableClass = activity?.application as GlobalVariableClass
            // The flag alone decides the path, and without it all six texts are read from the
            // arguments.
            if (arguments?.getBoolean("isNotification", false) == true)
                getActivityDetails()
            else
                showActivity(arguments?.getString("activityTitle"), arguments?.getString("childName"), arguments?.getString("activityImage"),
                    arguments?.getString("activityDate"), arguments?.getString("activitySummary"), arguments?.getString("activityDescription"))
        }
    }

    private fun showActivity(title: String?, childName: String?, image: String?, date: String?, summary: String?, description: String?) {
        // Empty JSON values arrive as the text "null", which is shown as blank, as in the feed.
        requireView().findViewById<TextView>(R.id.activityDetailsTitle)?.text = if (title == "null") "" else title
        requireView().findViewById<TextView>(R.id.activityDetailsChildName)?.text = if (childName == "null") "" else childName
        requireView().findViewById<TextView>(R.id.activityDetailsDate)?.text = if (date == "null") "" else date
        // The summary is HTML and is rendered as such, and a null from missing arguments also
        // becomes blank.
        requireView().findViewById<TextView>(R.id.activityDetailsSummary)?.text = if (summary == null || summary == "null") "" else Html.fromHtml(summary)
        requireView().findViewById<TextView>(R.id.activityDetailsDescription)?.text = if (description == "null") "" else description
        // The picture is fetched by file name from the daycare's small uploads folder. Picasso
        // fits it inside the view, shows a loading drawable meanwhile and shows the launcher icon
        // on failure.
        Picasso.get().load("https://portal.example/uploads/" + globalVariableClass.dayCareCode + "/small/" + image)
            ?.fit()?.centerInside()
            ?.placeholder(R.drawable.loading_remote_images)?.error(R.mipmap.ic_launcher)
            ?.into(requireView().findViewById<ImageView>(R.id.activityDetailsImage))
    }

    private fun getActivityDetails() {
        requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_activityDetailsIndicator)?.show()
        UtilsClass().doPromise(activity!!, mapOf("token" to globalVariableClass.userToken), "ActivityDetailsFragment",
            "https://portal.example/api/parents/activities/${arguments?.getString("activityId", "")}").success {
            // The activity is shaped as a feed item, not wrapped in "data".
            val json = it as JSONObject
            val attributes = json.optJSONObject("attributes")
            val relationships = json.optJSONObject("relationships")
            activity?.runOnUiThread {
                // The type's title becomes the heading. The child's name, the image, the date and
                // time joined by a space, and the summary fill the other fields, with the notes as
                // the description.
                showActivity(
                    relationships?.optJSONObject("type")?.optJSONObject("attributes")?.optString("title", ""),
                    relationships?.optJSONObject("child")?.optString("name", ""),
                    attributes?.optString("image", ""),
                    "${attributes?.optString("date")} ${attributes?.optString("time")}",
                    attributes?.optString("summary", ""),
                    attributes?.optString("notes", ""))
                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_activityDetailsIndicator)?.hide()
            }
        }
        .fail {
            activity?.runOnUiThread {
                // The rejection value, the failed response, goes to showErrorDialog from a
                // background task.
                view?.findViewById<AVLoadingIndicatorView>(R.id.pb_activityDetailsIndicator)?.hide()
                doAsync {
                    UtilsClass.showErrorDialog(it, activity as AppCompatActivity)
                }
            }
        }
    }
}
