/*
 * Shows a list of children as rows, each with the child's full name and a photo that Picasso loads
 * from a path built from the daycare code and the child's image name. Tapping a row uses the
 * activity's NavController to open the child details destination, passing every field of that
 * child in a bundle. The adapter shares its list with the caller. clearValues empties and drops
 * that list together with the activity, and after that the adapter can no longer count or bind
 * rows.
 */
package Adapters

import Models.ChildrenModels
import Utils.UtilsClass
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

/**
 * Holds the caller's list and activity; both are nullable only so that clearValues can release
 * them.
 */
class ChildrenAdapter(
    private var childrenItems: ArrayList<ChildrenModels>?,
    private var globalVariableClass: GlobalVariableClass,
    var context: FragmentActivity?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.children_grid_adapter, parent, false)
        return ChildrenHolder(view)
    }

    override fun getItemCount(): Int {
        // Must not run after clearValues, because the list is then null and !! throws.
        return childrenItems!!.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ChildrenHolder) {
            holder.childName.text =
                "${childrenItems!![position].childFirstName} ${childrenItems!![position].childLastName}"

            // The placeholder shows while the image loads. On failure the error drawable is chosen
            // by the child's gender, which must be non-null here or binding throws.
            Picasso.get()
                .load("https://app.daycare-service.example/uploads/${globalVariableClass.dayCareCode}/small/${childrenItems!![position].childImage}")
                ?.centerInside()
                ?.fit()
                ?.placeholder(R.drawable.loading_remote_images)
                ?.error(UtilsClass.getChildDefaultImage(childrenItems!![position].childGender!!))
                ?.into(holder.childImage)

            // The lambda looks up the item at click time, using the position this row was bound
            // at.
            holder.mainView.setOnClickListener {
                listener(childrenItems!![position])
            }
        }
    }

    private fun listener(item: ChildrenModels) {
        // With no activity, as after clearValues, a tap does nothing.
        this.context?.let {

            val navController = it.findNavController(R.id.fl_mainFragmentView)

            // Passes each model field under its own key; the name is joined from first and last
            // name exactly as on the row label.
            navController?.navigate(
                R.id.nav_to_child_details,
                bundleOf(
                    "childId" to item.childId,
                    "childImage" to item.childImage,
                    "childName" to "${item.childFirstName} ${item.childLastName}",
                    "childClass" to item.childClass,
                    "childCode" to item.childCode,
                    "childParents" to item.childParent,
                    "childGender" to item.childGender,
                    "childBirthDate" to item.childBirthDate,
                    "childNationality" to item.childNationality,
                    "childNationalityId" to item.childNationalityId,
                    "childPlaceOfBirth" to item.childPlaceOfBirth,
                    "childLanguages" to item.childLanguages,
                    "childIdNumber" to item.childIdNumber,
                    "childJoinDate" to item.childJoinDate,
                    "childEndDate" to item.childEndDate,
                    "childBloodType" to item.childBloodType,
                    "childAge" to item.childAge
                )
            )
        }
    }

    fun clearValues() {

        // clear() empties the caller's own list object, which the constructor stored by reference
        // without copying.
        childrenItems?.clear()

        childrenItems = null
        this.context = null
    }

    override fun getItemId(position: Int): Long {
        // Ids equal positions, so a row's id changes whenever items shift.
        return position.toLong()
    }


    class ChildrenHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each lookup uses !!, so inflating a layout that lacks one of these ids throws when the
         * holder is created.
         */
        val mainView: ConstraintLayout =
            view.findViewById<ConstraintLayout>(com.valnovia.app4daycareparentapp.R.id.childrenMainView)!!
        val childName: TextView =
            view.findViewById<TextView>(com.valnovia.app4daycareparentapp.R.id.childName)!!
        val childImage: RoundedImageView =
            view.findViewById<RoundedImageView>(com.valnovia.app4daycareparentapp.R.id.childImage)!!
    }

}
