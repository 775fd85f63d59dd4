/*
 * Shows a scrolling list of activity entries followed by one extra footer row that holds a
 * load-more indicator. Each entry row loads a child photo and an activity-type picture remotely,
 * fills in text fields, and navigates to a details screen when tapped. The footer's visibility is
 * driven by the showLoader flag: the constructor sets it from isLastPage and showLoading changes
 * it later. clearValues drops the list and activity references when the adapter is finished with.
 */
package Adapters

import Models.ActivitiesModels

import Utils.UtilsClass

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import com.valnovia.app4DaycareParentApp.R
import com.valnovia.app4daycareparentapp.GlobalVariableClass
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator

class ActivitiesAdapter(
    private var activityItem: ArrayList<ActivitiesModels>?,
    private var globalVariableClass: GlobalVariableClass?,
    private var context: FragmentActivity?,
    isLastPage: Boolean = false
) : RecyclerView.Adapter<ViewHolder>() {
    /**
     * Starts true unless the first page is also the last; a change takes effect only when the
     * footer row is next bound.
     */
    private var showLoader: Boolean? = !isLastPage
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // View type 1 is an activity row; any other type, in practice 0 from getItemViewType, gets
        // the footer layout.
        if (viewType == 1) {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.activities_list_layout, parent, false)
            return ActivitiesHolder(view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.load_more_view, parent, false)
            return FooterView(view)
        }
    }

    override fun getItemCount(): Int {
        // One row more than the data so the footer always exists, e.g. 5 activities give 6 rows.
        return activityItem!!.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // The extra last row is the load-more footer
        if (position == activityItem!!.size) {
            // With 5 activities, position 5 is the footer and positions 0 to 4 are activity rows.
            return 0
        } else {
            return 1
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (holder is ActivitiesHolder) {
            // The lambda captures the position as it was at bind time, so the click reads
            // whichever item occupies that index in the list.
            holder.mainView.setOnClickListener { listener(position) }
            // The child photo is cropped to fill its view, and a gender-based default image is
            // shown if the download fails.
            Picasso.get()
                ?.load(
                    "https://app.kindercloud.example/uploads/" + globalVariableClass!!.getDayCareCode() + "/small/" +
                            activityItem!![position].getChildImage()
                )?.fit()?.centerCrop()
                ?.placeholder(R.drawable.loading_remote_images)?.error(
                    UtilsClass.getChildDefaultImage(activityItem!![position].getGender())
                )?.into(holder.childPhoto)
            // The type picture is scaled to fit inside its view, and the launcher icon is shown on
            // failure.
            Picasso.get()?.load(
                "https://app.kindercloud.example/uploads/" + globalVariableClass!!.getDayCareCode() + "/small/" +
                        activityItem!![position].getTypeImage()
            )?.fit()?.centerInside()
                ?.placeholder(R.drawable.loading_remote_images)?.error(
                    R.mipmap.ic_launcher
                )?.into(holder.typeImage)
            holder.activitiesDate.text = activityItem!![position].getActivitiesTime()
            holder.activitiesType.text = activityItem!![position].getActivitiesType()
            holder.childName.text = activityItem!![position].getChildFirstName()

            // A literal "null" string or an empty summary hides the view. The text is also cleared
            // so a recycled holder does not keep an earlier entry's summary.
            if (activityItem!![position].getSummary() == "null" || activityItem!![position].getSummary()!!.length <= 0) {
                holder.activitiesSummary.visibility = View.GONE
                holder.activitiesSummary.text = ""

            } else {
                holder.activitiesSummary.visibility = View.VISIBLE
                // The summary may contain HTML markup, which is rendered as styled text rather
                // than shown raw.
                holder.activitiesSummary.text =
                    Html.fromHtml(activityItem!![position].getSummary())
            }
        } else if (holder is FooterView) {
            // The footer shows the loader only while more pages are expected.
            if (showLoader!!) {
                holder.footerMainView.visibility = View.VISIBLE
            } else {
                holder.footerMainView.visibility = View.GONE
            }
        }
    }

    /**
     * Releases the data list, the activity reference and the loader flag so the adapter stops
     * holding onto them.
     */
    fun clearValues() {
        activityItem?.clear()
        activityItem = null
        context = null
        showLoader = null
    }

    /**
     * Only the flag changes here; the adapter is not notified, so the footer updates when it is
     * next rebound.
     */
    fun showLoading(status: Boolean = false) {
        showLoader = status
    }

    /**
     * Navigates from the main fragment container to the details destination and passes the item's
     * fields as string arguments.
     */
    private fun listener(position: Int) {
        context?.findNavController(R.id.fl_mainFragmentView)?.navigate(
            R.id.nav_to_activities_details,
            bundleOf(
                "activityId" to activityItem!![position].getActivitiesId().toString(),
                "childName" to activityItem!![position].getChildFirstName().toString(),
                "activityTitle" to activityItem!![position].getActivitiesType(),
                "activityImage" to activityItem!![position].getAcitivityImage(),
                "activityDescription" to activityItem!![position].getNotes(),
                "activityDate" to activityItem!![position].getActivitiesDate(),
                "activitySummary" to activityItem!![position].getSummary()
            )
        )
    }

    /**
     * The ID is simply the row index, so IDs follow positions and do not stay with items when the
     * list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    class ActivitiesHolder(view: View) : ViewHolder(view) {
        val mainView: ConstraintLayout = view.findViewById(com.valnovia.app4daycareparentapp.R.id.activitiesListMainLayout)
        val childPhoto: RoundedImageView = view.findViewById(com.valnovia.app4daycareparentapp.R.id.childPhoto)
        var typeImage: ImageView = view.findViewById(com.valnovia.app4daycareparentapp.R.id.typeImage)
        val childName: TextView = view.findViewById(com.valnovia.app4daycareparentapp.R.id.childName)
        val activitiesDate: TextView = view.findViewById(com.valnovia.app4daycareparentapp.R.id.activityDate)
        val activitiesType: TextView = view.findViewById(com.valnovia.app4daycareparentapp.R.id.activityType)
        val activitiesSummary: TextView = view.findViewById(com.valnovia.app4daycareparentapp.R.id.summary)
    }

    class FooterView(view: View) : ViewHolder(view) {
        val footerMainView: ConstraintLayout = view.findViewById(com.valnovia.app4daycareparentapp.R.id.cl_loadMoreView)
    }
}
