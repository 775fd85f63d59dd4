/*
 * Shows conversations as rows with title, date, summary, sender photo and an unread badge,
 * followed by one extra footer row holding a load-more indicator. The footer's visibility comes
 * from a flag that is set at construction from isLastPage and can be changed later through
 * showLoading. Views are inflated by the type from getItemViewType, but binding branches on the
 * holder class, so the two must agree. Tapping a row navigates to the conversation screen with
 * that conversation's id. clearValues empties and drops the shared list and the activity.
 */
package Adapters

import Models.ConversationModels
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.valnovia.app4DaycareParentApp.R
import com.valnovia.app4daycareparentapp.GlobalVariableClass
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import java.util.ArrayList

class ConversationsAdapter(
    private var conversationItem: ArrayList<ConversationModels>?,
    private var globalVariableClass: GlobalVariableClass,
    var context: FragmentActivity?,
    isLastPage: Boolean = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Whether the footer shows its loader; it is set in init, so it is never null when bound.
     */
    private var showLoader: Boolean? = null

    init {
        // The default isLastPage of false gives true, so the loader shows; passing true for a last
        // page hides it.
        showLoader = !isLastPage
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        // Type 1 gets a conversation row; any other type gets the footer layout.
        if (viewType == 1) {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.conversation_adapter_layout, parent, false)
            viewHolder = ConversationHolder(view)
        }else{
            val view = LayoutInflater.from(context)
                .inflate(R.layout.load_more_view, parent, false)
            // The footer holder type is ActivitiesAdapter's, and onBindViewHolder tests for that
            // same type, so changing one requires changing the other.
            viewHolder = ActivitiesAdapter.FooterView(view)
        }
        return viewHolder
    }

    override fun getItemCount(): Int {
        // Example: three conversations give four rows. This throws after clearValues because the
        // list is then null.
        return conversationItem!!.size + 1
    }

    // The extra last row is the load-more footer (type 0)
    override fun getItemViewType(position: Int): Int {
        // With three items, position 3 equals the size and is the footer, while positions 0 to 2
        // are conversation rows.
        if (position == conversationItem!!.size)
            return 0

        return 1
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ConversationHolder) {
            holder.conversationTitle.text = conversationItem!![position].conversationTitle
            holder.conversationDate.text = conversationItem!![position].conversationDate
            holder.conversationDescription.text =
                conversationItem!![position].conversationDescription

            // Failed loads fall back to a generic profile image.
            Picasso.get()
                .load("https://app.daycare-service.example/uploads/${globalVariableClass.dayCareCode}/small/${conversationItem!![position].conversationUserImage}")
                ?.centerInside()
                ?.fit()
                ?.placeholder(R.drawable.loading_remote_images)
                ?.error(R.drawable.no_profile_image)
                ?.into(holder.conversationUserPhoto)


            // Both branches set visibility because holders are reused. A count of 3 shows the
            // badge with "3", a count of 0 hides it, and a null count throws.
            if (conversationItem!![position].newConversation!! != 0) {
                holder.newConversation.visibility = View.VISIBLE
                holder.newConversation.text = conversationItem!![position].newConversation!!.toString()
            } else
                holder.newConversation.visibility = View.GONE

            holder.mainView.setOnClickListener {
                listener(conversationItem!![position])
            }
        }else if (holder is ActivitiesAdapter.FooterView) {
            // The flag is read only when the footer is bound, so a change made through showLoading
            // appears only after the footer is rebound.
            if (showLoader!!)
                holder.footerMainView.visibility = View.VISIBLE
            else
                holder.footerMainView.visibility = View.GONE

        }
    }

    private fun listener(item: ConversationModels) {
        // With no activity, as after clearValues, a tap does nothing.
        this.context?.let {

            val navController = it.findNavController(R.id.fl_mainFragmentView)

            navController?.navigate(
                R.id.nav_to_nav_conversation_fragment,
                bundleOf("messageId" to item.conversationId)
            )

        }
    }

    /**
     * Only updates the flag; the caller must notify the footer position for the change to appear.
     * Calling it with no argument hides the loader.
     */
    fun showLoading(status: Boolean = false) {
        showLoader = status
    }

    fun clearValues() {

        // clear() empties the list object the caller passed in, not a copy.
        conversationItem?.clear()

        conversationItem = null
        this.context = null
    }

    override fun getItemId(position: Int): Long {
        // Ids equal positions, so the footer's id shifts as conversations are added.
        return position.toLong()
    }

    class FooterView(view: View) : RecyclerView.ViewHolder(view) {
        val footerMainView: ConstraintLayout =
            view.findViewById<ConstraintLayout>(com.valnovia.app4daycareparentapp.R.id.cl_loadMoreView)!!
    }

    class ConversationHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each lookup uses !!, so a layout missing any of these ids throws when the holder is
         * created.
         */
        val mainView: ConstraintLayout =
            view.findViewById<ConstraintLayout>(com.valnovia.app4daycareparentapp.R.id.conversationMainScreen)!!
        val conversationTitle: TextView =
            view.findViewById<TextView>(com.valnovia.app4daycareparentapp.R.id.conversationTitle)!!
        val conversationDate: TextView =
            view.findViewById<TextView>(com.valnovia.app4daycareparentapp.R.id.conversationDate)!!
        val conversationDescription: TextView =
            view.findViewById<TextView>(com.valnovia.app4daycareparentapp.R.id.conversationDescription)!!
        val conversationUserPhoto: RoundedImageView =
            view.findViewById<RoundedImageView>(com.valnovia.app4daycareparentapp.R.id.conversationUserPhoto)!!
        val newConversation: TextView =
            view.findViewById<TextView>(com.valnovia.app4daycareparentapp.R.id.newConversation)!!
    }

}
