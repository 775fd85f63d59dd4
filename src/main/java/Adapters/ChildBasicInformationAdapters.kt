/*
 * Lists a child's basic information as rows that each show an icon, a title and a value. Each
 * model supplies a drawable resource for its icon and a string for its value. Every row uses the
 * same layout.
 */
package Adapters

import Models.basicInformationModels

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import com.valnovia.app4DaycareParentApp.R

class ChildBasicInformationAdapters(
    private var items: ArrayList<basicInformationModels>?,
    var context: FragmentActivity?
) : RecyclerView.Adapter<ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChildrenHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.child_basic_information_layout, parent, false)
        return ChildrenHolder(view)
    }

    override fun getItemCount(): Int {
        // Has no extra rows, so the count equals the number of models.
        return items!!.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (holder is ChildrenHolder) {
            holder.title.text = items!![position].getTitle()
            holder.image.setImageResource(items!![position].getImage())

            // An empty value or the literal text "null" is shown as blank. Text is still assigned
            // in that case so a recycled row does not keep an older value.
            if (items!![position].getValue().isEmpty() || items!![position].getValue() == "null")
                holder.value.text = ""
            else
                holder.value.text = items!![position].getValue()

        }
    }

    class ChildrenHolder(view: View) : ViewHolder(view) {
        val image: ImageView = view.findViewById(com.valnovia.app4daycareparentapp.R.id.image)
        val title: TextView = view.findViewById(com.valnovia.app4daycareparentapp.R.id.title)
        val value: TextView = view.findViewById(com.valnovia.app4daycareparentapp.R.id.value)
    }
}
