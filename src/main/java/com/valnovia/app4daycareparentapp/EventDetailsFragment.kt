/*
 * Fills one details layout either from the arguments or from the event fetched with the user's
 * token. Both paths end in showEvent, which writes the title and the HTML description and loads
 * the picture. The view and the one-time setup are kept for the fragment's lifetime, and promise
 * callbacks reach the views only through runOnUiThread.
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
 * One event. From the calendar its title, image and description come as arguments; from a
 * notification only "eventId" (a String) and "isNotification" come, and the event is loaded.
 */
class EventDetailsFragment : Fragment() {

    private lateinit var globalVariableClass: GlobalVariableClass
    private var viewCreated = false
    private var viewFragment: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (viewFragment == null)
            viewFragment = inflater.inflate(R.layout.event_details_fragment, container, false)
        return viewFragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Only the first creation runs the setup, so a return from the back stack neither
        // refetches nor redraws.
        if (!viewCreated) {
            viewCreated = true
            super.onViewCreated(view, savedInstanceState)
            setHasOptionsMenu(false)
            globalVariableClass = activity?.application as GlobalVariableClass
            if (arguments?.getBoolean("isNotification", false) == true)
                getEventDetails()
            else
                showEvent(arguments?.getString("eventTitle", ""), arguments?.getString("eventImage", ""), arguments?.getString("eventDescription", ""))
        }
    }

    private fun showEvent(title: String?, image: String?, description: String?) {
        requireView().findViewById<TextView>(R.id.eventDetailsTitle)?.text = title
        // The description is HTML, and null becomes an empty text.
        requireView().findViewById<TextView>(R.id.eventDetailsDescription)?.text = Html.fromHtml(description ?: "")
        // The picture comes by file name from the daycare's small uploads folder. It is fitted
        // inside the view, with a loading drawable meanwhile and the launcher icon on failure.
        Picasso.get().load("https://portal.example/uploads/" + globalVariableClass.dayCareCode + "/small/" + image)
            ?.fit()?.centerInside()
            ?.placeholder(R.drawable.loading_remote_images)?.error(R.mipmap.ic_launcher)
            ?.into(requireView().findViewById<ImageView>(R.id.eventDetailsImage))
    }

    private fun getEventDetails() {
        requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_eventDetailsIndicator)?.show()
        UtilsClass().doPromise(activity!!, mapOf("token" to globalVariableClass.userToken), "EventDetailsFragment",
            "https://app.parentportal.example/api/events/${arguments?.getString("eventId", "")}").success {
            // The event is read from the top level of the response: title, image and content.
            val json = it as JSONObject
            activity?.runOnUiThread {
                showEvent(json.optString("title", ""), json.optString("image", ""), json.optString("content", ""))
                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_eventDetailsIndicator)?.hide()
            }
        }
        .fail {
            activity?.runOnUiThread {
                view?.findViewById<AVLoadingIndicatorView>(R.id.pb_eventDetailsIndicator)?.hide()
                // The rejection value, the failed response, goes to showErrorDialog from a
                // background task.
                doAsync {
                    UtilsClass.showErrorDialog(it, activity as AppCompatActivity)
                }
            }
        }
    }
}
