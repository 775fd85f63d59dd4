/*
 * Shows each child entry as a row with its name and an avatar, and reports row taps to the caller.
 * The avatar comes from Picasso's cache only, with a loading placeholder and a gender-based
 * fallback image. A tap sends the row's id, name, image and gender to onItemSelected. clearValues
 * empties the list and drops the activity reference.
 */
package Adapters

import Models.CustomViewModel

import Utils.UtilsClass

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.balysv.materialripple.MaterialRippleLayout
import com.valnovia.app4DaycareParentApp.R
import com.valnovia.app4daycareparentapp.GlobalVariableClass
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

import java.util.ArrayList

class CustomAdapter(
    private var items: ArrayList<CustomViewModel>?,
    private var globalVariableClass: GlobalVariableClass,
    private var context: FragmentActivity?,
    private val onItemSelected: (Int, String, String, String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Every view type gets the same layout and holder. The view is inflated against the parent
        // for layout params but not attached, since RecyclerView attaches it.
        val view = LayoutInflater.from(context).inflate(R.layout.custom_view_layout, parent, false)
        return TextNoDescriptionViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if(holder is TextNoDescriptionViewHolder){

            holder.title.text = items!![position].childName

            try {
                // The URL joins the daycare code with the item's image name under a small folder.
                // The OFFLINE policy means only a cached copy is shown; otherwise error() shows
                // the default image for the child's gender.
                Picasso.get()?.load("https://app.portal.example/uploads/" + globalVariableClass.dayCareCode + "/small/" + items!![position].childImage)
                        ?.fit()
                        ?.networkPolicy(NetworkPolicy.OFFLINE)
                        ?.centerCrop()
                        ?.placeholder(R.drawable.loading_remote_images)
                        ?.error(UtilsClass.getChildDefaultImage(items!![position].childGender))
                        ?.into(holder.avatar)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            holder.mainView.setOnClickListener {
                try{
                    // The lookup runs inside the try, so a null childImage or childGender throws
                    // here and is only printed. The callback is then not called.
                    onItemSelected(items!![position].childId,
                            items!![position].childName,
                            items!![position].childImage!!,
                            items!![position].childGender!!)
                }catch (e: Exception){
                    e.printStackTrace()
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return items!!.size
    }

    fun clearValues(){
        // The list is cleared in place before the reference is dropped, so any other holder of the
        // same list also sees it empty.
        items?.clear()

        items = null
        context = null
    }

    class TextNoDescriptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each lookup is forced non-null, so a layout missing one of these ids fails when the
         * holder is built.
         */
        val mainView = view.findViewById<MaterialRippleLayout>(com.valnovia.app4daycareparentapp.R.id.mrl_mainView)!!
        val avatar = view.findViewById<RoundedImageView>(com.valnovia.app4daycareparentapp.R.id.iv_avatar)!!
        val title = view.findViewById<TextView>(com.valnovia.app4daycareparentapp.R.id.tv_title)!!
    }

}
