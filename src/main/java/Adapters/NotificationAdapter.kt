/*
 * Shows a list of notification rows followed by one footer row whose visibility reflects whether
 * more pages may load. View type 1 inflates a notification row and type 0 inflates the footer, and
 * getItemViewType picks 0 only at the position equal to the list size. Tapping a row routes by the
 * notification's type string to a navigation destination with the entity id in a bundle, to the
 * invoice callback, or to a toast. Callers toggle the footer with showLoading, and after
 * clearValues the list, context and loader flag are all null, so the adapter must no longer be
 * bound.
 */
package Adapters

import Models.NotifcationModel

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView

import com.valnovia.app4DaycareParentApp.R

/**
 * isLastPage only seeds the footer flag. onDeleteNotification receives the notification id and
 * onInvoiceClick receives the entity id.
 */
class NotificationAdapter(
    private var notificationItems: ArrayList<NotifcationModel>?,
    private var context: FragmentActivity?,
    isLastPage: Boolean = false,
    private val onDeleteNotification: (notification: Int) -> (Unit),
    private val onInvoiceClick: (invoiceId: Int) -> (Unit)
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * This is nullable so clearValues can reset it. True shows the footer, false hides it, and
     * null makes footer binding throw.
     */
    private var showLoader: Boolean? = !isLastPage

    class NotificationHolder(view: View) : RecyclerView.ViewHolder(view) {
        val notificationMainView: CardView = view.findViewById(com.valnovia.app4daycareparentapp.R.id.notificationMainView)
        val notificationTitle: TextView = view.findViewById(com.valnovia.app4daycareparentapp.R.id.notificationTitle)
        val notificationDescription: TextView = view.findViewById(com.valnovia.app4daycareparentapp.R.id.notificationDescription)
        var notificationDate: TextView = view.findViewById(com.valnovia.app4daycareparentapp.R.id.notificationDate)
        var notificationDelete: TextView = view.findViewById(com.valnovia.app4daycareparentapp.R.id.notificationDelete)
    }

    class FooterView(view: View) : RecyclerView.ViewHolder(view){
        val footerMainView: ConstraintLayout = view.findViewById(com.valnovia.app4daycareparentapp.R.id.cl_loadMoreView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The type comes from getItemViewType: 1 means a notification, and any other value (only 0
        // is produced) means the footer.
        return if (viewType == 1) {
            val viewItem = LayoutInflater.from(context).inflate(
                R.layout.notification_adapter_view,
                parent, false
            )
            NotificationHolder(
                viewItem
            )
        } else {
            val viewItem = LayoutInflater.from(context).inflate(R.layout.load_more_view, parent, false)
            FooterView(viewItem)
        }
    }

    // One extra row at the end for the load-more footer
    override fun getItemCount(): Int {
        return notificationItems!!.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // With 3 items, positions 0 to 2 are notifications and position 3, equal to the size, is
        // the footer.
        return if (position == notificationItems!!.size) {
            0
        } else {
            1
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is NotificationHolder){
            holder.notificationTitle.text = notificationItems!![position].notificationTitle
            // The description is parsed as HTML, so markup in it renders as styled text rather
            // than raw tags.
            holder.notificationDescription.text =
                Html.fromHtml( notificationItems!![position].notificationDescription)
            holder.notificationDate.text = notificationItems!![position].notificationDate

            // Tapping the title only echoes the title text in a short toast, and it does not
            // navigate.
            holder.notificationTitle.setOnClickListener {
                Toast.makeText(
                    context, holder.notificationTitle.text, Toast.LENGTH_SHORT
                ).show()
            }

            holder.notificationDelete.setOnClickListener {
                // Reads the item at the position captured at bind time. The notification id must
                // be non-null or the !! throws.
                onDeleteNotification(notificationItems!![position].notificationId!!)
            }

            holder.notificationMainView.setOnClickListener {
                listener(notificationItems!![position])
            }
        } else if (holder is FooterView){
            // Footer visibility is set on every bind, so a showLoading change appears only once
            // the footer row is rebound.
            when(showLoader){
                true -> {
                    holder.footerMainView.visibility = View.VISIBLE
                }
                false -> {
                    holder.footerMainView.visibility = View.GONE
                }
                else ->{
                    throw NullPointerException()
                }
            }
        }
    }

    /**
     * Returns the position as the id, so an item's id changes whenever items before it are
     * removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    private fun listener(notifcationModel: NotifcationModel) {
        // Type strings are matched exactly. For activity, post and event the entity id is passed
        // as a string, for message it is passed unconverted, and for invoice it goes to the caller
        // instead of navigating.
        when (notifcationModel.notificationType) {
            "activity" -> {
                // Navigation runs only while context is non-null, so after clearValues a tap on
                // these types does nothing.
                context?.apply {
                    findNavController(R.id.fl_mainFragmentView).navigate(
                        R.id.nav_from_notification_fragment_to_nav_activities_details_fragment,
                      bundleOf(
                            "activityId" to notifcationModel.notificationEntityID.toString(),
                          "isNotification" to true
                        )
                    )
                }
            }

            "post" -> {
                context?.apply {
                    findNavController(R.id.fl_mainFragmentView).navigate(
                        R.id.nav_from_notification_fragment_to_nav_news_details_fragment,
                        bundleOf(
                            "newsId" to notifcationModel.notificationEntityID.toString(),
                            "isNotification" to true
                        )
                    )
                }
            }

            "event" -> {
                context?.apply {
                    findNavController(R.id.fl_mainFragmentView).navigate(
                        R.id.nav_from_notification_fragment_to_nav_event_details_fragment,
                        bundleOf(
                            "eventId" to notifcationModel.notificationEntityID.toString(),
                            "isNotification" to true
                        )
                    )
                }
            }

            "message" -> {
                context?.apply {
                    findNavController(R.id.fl_mainFragmentView).navigate(
                        R.id.nav_from_notification_fragment_to_nav_conversation_fragment,
                        bundleOf(
                            "messageId" to notifcationModel.notificationEntityID,
                            "isNotification" to true
                        )
                    )
                }
            }

            "invoice" -> {
                // An invoice notification needs a non-null entity id, otherwise the !! throws.
                onInvoiceClick(notifcationModel.notificationEntityID!!)
            }

            else -> {
                // Any other type, including null, shows the noTypeAvailable string.
                Toast.makeText(
                    context,
                    context?.getString(R.string.noTypeAvailable),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    fun clearValues() {
        // Empties the list in place before dropping the reference, so any other holder of the same
        // list also sees it emptied.
        notificationItems?.clear()
        notificationItems = null
        context = null
        showLoader = null
    }

    /**
     * The default false hides the footer, and passing true shows it while another page is loading.
     */
    fun showLoading(status: Boolean = false) {
        showLoader = status
    }
}
