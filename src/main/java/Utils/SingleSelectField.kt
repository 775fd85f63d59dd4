/*
 * Builds a reusable single-choice form field on an inflated layout with a floating label, a value
 * row with an optional avatar, a clear icon and a right-hand arrow. Tapping the label, value,
 * arrow or container runs checkItems. That either opens a dialog listing the data models or, when
 * there are no items, hands control to the caller's onClick. Choosing a dialog row calls setValue,
 * which updates the layout, stores the chosen ID and reports it through onSetValue. Because nearly
 * every method dereferences selectFieldView with !!, clearValues must be the last call made on an
 * instance.
 */
package Utils

import Adapters.CustomAdapter
import Models.CustomViewModel
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.valnovia.app4DaycareParentApp.R
import com.valnovia.app4daycareparentapp.GlobalVariableClass
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

/* "selectFieldView" contains select field UI which is created once "SingleSelectField" is called.
 * "context" contains activity which calls "SingleSelectField"
 * "labelText" contains label text for the select field
 * "items" contains array of items to be populated in list
 * "itemIDs" contains array of ids corresponding to items
 * "onClick" is invoked when the field is clicked and there are no items
 * "selectedID" contains id of the selected item
 * "isClearEnabled" set whether cancel(x) icon is enabled
 * */
class SingleSelectField (context:FragmentActivity?, labelText:String?, items:ArrayList<String>? = arrayListOf(), itemsIDs:ArrayList<Int>? = arrayListOf(), private val onClick:() -> Unit = {}, private val onSetValue : (String,Int) -> Unit = {_,_->}, private val globalVariableClass: GlobalVariableClass){
    // The constructor parameters share these names, and the init block copies each one into its
    // field, so the fields hold the same list objects the caller passed in.
    private var context:FragmentActivity?=null
    private var labelText:String?=null
    private var items:ArrayList<String>?=ArrayList()
    private var itemsIDs: ArrayList<Int>?=ArrayList()
    private var selectFieldView:View?=null
    // 0 stands for "nothing selected": it is the value after construction, after resetField and
    // after the clear icon is tapped.
    private var selectedID:Int? = 0
    // Becomes true during init, so the clear icon follows the value's presence unless
    // setClearButtonEnabled(false) is called.
    private var isClearEnabled = false
    // Models shown as rows in the selection dialog; this list is filled only through setItems.
    private var data = ArrayList<CustomViewModel>()

    init {
        this.context = context
        this.labelText = labelText
        this.items = items
        this.itemsIDs = itemsIDs
        // Inflated without a parent, so the caller must add getField() to its own layout for the
        // field to appear.
        this.selectFieldView = LayoutInflater.from(context).inflate(R.layout.single_select_field, null)
        this.selectedID = 0
        this.isClearEnabled = true
        this.data = ArrayList()
        // labelText must be non-null here, or construction throws a NullPointerException.
        setFloatingLabel(this.labelText!!)
        setRightIcon(R.drawable.arrow_down)
        selectFieldView!!.findViewById<ImageView>(R.id.iv_tipImage).visibility = View.GONE
        // Undoes a selection the same way resetField does, but also reports ("", 0) through
        // onSetValue; the avatar view is left as it was.
        selectFieldView!!.findViewById<ImageView>(R.id.iv_clear).setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View?) {
                selectFieldView!!.findViewById<TextView>(R.id.tv_labelValue).text = ""
                selectedID = 0
                selectFieldView!!.findViewById<LinearLayout>(R.id.cl_valueContainer).visibility = View.GONE
                // When clearing is disabled, the icon's visibility is left to
                // setClearButtonEnabled.
                if(isClearEnabled){
                    selectFieldView!!.findViewById<ImageView>(R.id.iv_clear).visibility = View.GONE
                }
                selectFieldView!!.findViewById<TextView>(R.id.tv_label).textSize = 16F
                val params = selectFieldView!!.findViewById<ImageView>(R.id.iv_rightImage).layoutParams as ConstraintLayout.LayoutParams
                params.setMargins(0, 8, 8, 0)
                selectFieldView!!.findViewById<ImageView>(R.id.iv_rightImage).layoutParams = params
                onSetValue.invoke("",0)
            }
        })
        // The label, arrow, value text and whole container all route to the same handler, so a tap
        // anywhere on the field opens the dialog or calls onClick.
        selectFieldView!!.findViewById<TextView>(R.id.tv_label).setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View?) {
                onClickListener()
            }
        })
        selectFieldView!!.findViewById<ImageView>(R.id.iv_rightImage).setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View?) {
                onClickListener()
            }
        })
        selectFieldView!!.findViewById<TextView>(R.id.tv_labelValue).setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View?) {
                onClickListener()
            }
        })
        selectFieldView!!.findViewById<ConstraintLayout>(R.id.cl_selectFieldView).setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View?) {
                onClickListener()
            }
        })
    }
    // Drops the view, context and lists. items and itemsIDs are emptied before being nulled, which
    // also empties the lists the caller passed in, since the same objects are held. After this,
    // every method using selectFieldView!! throws a NullPointerException; data is kept.
    fun clearValues(){
        selectFieldView = null
        selectedID = null
        context=null
        items?.clear()
        items = null
        itemsIDs?.clear()
        itemsIDs = null
        labelText=null
    }
    fun getField():View{
        return selectFieldView!!
    }
    // A non-empty value shows the value row, shrinks the label from 16 to 13, and moves the arrow
    // down to a top margin of 72. An empty value puts the arrow back at 8 and the label at 16.
    fun setValue(value:String, id:Int, avatar:String? = "", gender:String = ""){
        selectFieldView!!.findViewById<TextView>(R.id.tv_labelValue).text = value
        selectedID = id
        if(value.isNotEmpty()){
            selectFieldView!!.findViewById<LinearLayout>(R.id.cl_valueContainer).visibility = View.VISIBLE
            val params = selectFieldView!!.findViewById<ImageView>(R.id.iv_rightImage).layoutParams as ConstraintLayout.LayoutParams
            params.setMargins(0, 72, 8, 0)
            selectFieldView!!.findViewById<ImageView>(R.id.iv_rightImage).layoutParams = params
        }else{
            selectFieldView!!.findViewById<LinearLayout>(R.id.cl_valueContainer).visibility = View.GONE
            val params = selectFieldView!!.findViewById<ImageView>(R.id.iv_rightImage).layoutParams as ConstraintLayout.LayoutParams
            params.setMargins(0, 8, 8, 0)
            selectFieldView!!.findViewById<ImageView>(R.id.iv_rightImage).layoutParams = params
        }
        if(isClearEnabled && value.isNotEmpty()){
            selectFieldView!!.findViewById<ImageView>(R.id.iv_clear).visibility = View.VISIBLE
        }else if(isClearEnabled && value.isEmpty()){
            selectFieldView!!.findViewById<ImageView>(R.id.iv_clear).visibility = View.GONE
        }
        selectFieldView!!.findViewById<TextView>(R.id.tv_label).textSize = if (value.isNotEmpty()) 13F else 16F
        // A null avatar leaves the avatar view's visibility unchanged, while an empty one hides
        // it.
        if(avatar!=null && avatar.isNotEmpty()){
            selectFieldView?.findViewById<RoundedImageView>(R.id.iv_avatar)?.visibility = View.VISIBLE
            // The network policy makes Picasso serve the image only from its cache; when that
            // fails, the default image chosen by gender is shown.
            Picasso.get()?.load("https://app.portal.example/uploads/${globalVariableClass.getDayCareCode()}/small/"+avatar)?.fit()?.networkPolicy(NetworkPolicy.OFFLINE)?.centerCrop()?.placeholder(R.drawable.loading_remote_images)?.error(UtilsClass.getChildDefaultImage(gender))?.into(selectFieldView?.findViewById<RoundedImageView>(R.id.iv_avatar))
        }else if(avatar!=null && avatar.isEmpty()){
            selectFieldView?.findViewById<RoundedImageView>(R.id.iv_avatar)?.visibility = View.GONE
        }
        // Runs on every call, including the one made from the dialog, so the callback sees both
        // programmatic and user selections.
        onSetValue.invoke(value,id)
    }
    fun setFloatingLabel(text:String){
        selectFieldView!!.findViewById<TextView>(R.id.tv_label).text = text
    }
    fun setRightIcon(resID:Int){
        selectFieldView!!.findViewById<ImageView>(R.id.iv_rightImage).setImageResource(resID)
    }
    fun getValue():String{
        return selectFieldView!!.findViewById<TextView>(R.id.tv_labelValue).text.toString()
    }
    // Throws a NullPointerException once clearValues has set selectedID to null.
    fun getSelectedID():Int{
        return selectedID!!
    }
    // Matches the clear icon's handler except that onSetValue is not called and the avatar is not
    // touched, so the caller gets no notice of the reset.
    fun resetField(){
        selectFieldView!!.findViewById<TextView>(R.id.tv_labelValue).text = ""
        selectFieldView!!.findViewById<LinearLayout>(R.id.cl_valueContainer).visibility = View.GONE
        if(isClearEnabled){
            selectFieldView!!.findViewById<ImageView>(R.id.iv_clear).visibility = View.GONE
        }
        selectFieldView!!.findViewById<TextView>(R.id.tv_label).textSize = 16F
        val params = selectFieldView!!.findViewById<ImageView>(R.id.iv_rightImage).layoutParams as ConstraintLayout.LayoutParams
        params.setMargins(0, 8, 8, 0)
        selectFieldView!!.findViewById<ImageView>(R.id.iv_rightImage).layoutParams = params
        selectedID = 0
    }
    // Enabling shows the icon at once, even with no value set; a later empty setValue or
    // resetField hides it again.
    fun setClearButtonEnabled(enable:Boolean){
        isClearEnabled = enable
        selectFieldView!!.findViewById<ImageView>(R.id.iv_clear).visibility = if(enable) View.VISIBLE else View.GONE
    }
    // Replaces items and IDs, but data is replaced only when dataItems is non-empty, so passing
    // none keeps the previous rows. The call ends in checkItems, so it opens the dialog at once
    // when itemsArray is non-empty, or runs onClick when it is empty.
    fun setItems(itemsArray:ArrayList<String>, itemsIDsArray:ArrayList<Int>?, dataItems: ArrayList<CustomViewModel> = arrayListOf()){
        this.items = itemsArray
        this.itemsIDs = itemsIDsArray
        if(dataItems.isNotEmpty()){
            this.data = dataItems
        }
        checkItems()
    }
    private fun onClickListener(){
        checkItems()
    }
    // items only decide whether the dialog opens, while its rows come from data, so non-empty
    // items with empty data give a dialog with an empty list.
    private fun checkItems(){
        if(!items.isNullOrEmpty()){
            val dialog =
                MaterialDialog(context!!).title(R.string.selectAChild)
                    .cornerRadius(10.0f)
                    .customView(R.layout.layout_with_image)
                    .cancelOnTouchOutside(true)
            dialog.show()
            val recyclerView = dialog.getCustomView().findViewById<RecyclerView>(R.id.rv_portals)
            recyclerView.scheduleLayoutAnimation()
            recyclerView.layoutManager = LinearLayoutManager(context)
            // The adapter gets a new list copied from data, so later changes to data do not alter
            // an open dialog. Choosing a row sets the value from that row's ID, text, avatar path
            // and gender, then closes the dialog.
            recyclerView.adapter = CustomAdapter(ArrayList(data),globalVariableClass,context!!){ itemID: Int, value: String, path: String, gender: String ->
                setValue(value, itemID, path, gender)
                dialog.dismiss()
            }
        }else{
            // Reached when items is null or empty, which includes every tap after clearValues.
            onClick.invoke()
        }
    }
}
