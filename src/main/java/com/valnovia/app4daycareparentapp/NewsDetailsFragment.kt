/*
 * Shows a single post. On the first onViewCreated it requests the post named by the newsId
 * argument, sending the stored token. It then fills the title, date, HTML content and image from
 * the response's "attributes" object. The loading indicator is shown before the request and hidden
 * on both success and failure; failures go to UtilsClass.showErrorDialog. The cached view and the
 * viewCreated flag keep it to one view and one request per fragment instance.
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
 * One post, loaded by the "newsId" argument (a String): title, date, image and content.
 */
class NewsDetailsFragment : Fragment() {

    private lateinit var globalVariableClass: GlobalVariableClass
    /**
     * Guards onViewCreated, which runs again with the cached view when the fragment returns from
     * the back stack, so the post is not fetched twice.
     */
    private var viewCreated = false
    /**
     * The root view is inflated once; every later onCreateView returns this same instance.
     */
    private var viewFragment: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (viewFragment == null)
            viewFragment = inflater.inflate(R.layout.news_details_fragment, container, false)
        return viewFragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (!viewCreated) {
            viewCreated = true
            super.onViewCreated(view, savedInstanceState)
            setHasOptionsMenu(false)
            // Must come before getNewsDetails, which reads the token and the day care code from
            // it.
            globalVariableClass = activity?.application as GlobalVariableClass
            getNewsDetails()
        }
    }

    private fun getNewsDetails() {
        requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_newsDetailsIndicator)?.show()
        // A missing newsId argument puts "" into the request path.
        UtilsClass().doPromise(activity!!, mapOf("token" to globalVariableClass.userToken), "NewsDetailsFragment",
            "https://app.parentportal.example/api/posts/${arguments?.getString("newsId", "")}").success {
            // The post is not wrapped in "data"; its fields are under "attributes".
            val attributes = (it as JSONObject).optJSONObject("attributes")
            activity?.runOnUiThread {
                view?.findViewById<TextView>(R.id.newsDetailsTitle)?.text = attributes?.optString("title", "")
                view?.findViewById<TextView>(R.id.newsDetailsDate)?.text = attributes?.optString("created_at", "")
                // The content is HTML, so its tags are rendered as text styling. A missing
                // attributes object falls back to "" through the elvis operator.
                view?.findViewById<TextView>(R.id.newsDetailsContent)?.text = Html.fromHtml(attributes?.optString("content", "") ?: "")
                // The URL joins the uploads base, the day care code, "/small/" and the post's
                // image file name. If the load fails, the launcher icon is shown.
                Picasso.get().load("https://portal.example/uploads/" + globalVariableClass.dayCareCode + "/small/" + attributes?.optString("image", ""))
                    ?.fit()?.centerInside()
                    ?.placeholder(R.drawable.loading_remote_images)?.error(R.mipmap.ic_launcher)
                    ?.into(requireView().findViewById<ImageView>(R.id.newsDetailsImage))
                view?.findViewById<AVLoadingIndicatorView>(R.id.pb_newsDetailsIndicator)?.hide()
            }
        }
        .fail {
            activity?.runOnUiThread {
                view?.findViewById<AVLoadingIndicatorView>(R.id.pb_newsDetailsIndicator)?.hide()
                doAsync {
                    // doAsync runs the error dialog call off the main thread.
                    UtilsClass.showErrorDialog(it, activity as AppCompatActivity)
                }
            }
        }
    }
}
