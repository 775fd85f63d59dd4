/*
 * Shows the signed-in parent's children in a two-column grid and reloads them on pull-to-refresh.
 * The layout is inflated once and cached, and the first onViewCreated sets up refresh colours, the
 * progress indicator and the first fetch. getAllMyChildren sends the stored user token, turns the
 * response into a ChildrenModels list and builds a new ChildrenAdapter. It then binds that adapter
 * to the cached view on the UI thread. Every outcome (success, parse error or failed request)
 * hides the progress indicator and stops the refresh spinner, and a failed request also shows an
 * error dialog.
 */
package com.valnovia.app4daycareparentapp

import Adapters.ChildrenAdapter
import Models.ChildrenModels
import Utils.UtilsClass
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import kotlinx.android.synthetic.main.my_children_fragment.*
import kotlinx.android.synthetic.main.my_children_fragment.view.*
import org.jetbrains.anko.doAsync
import org.json.JSONObject

class MyChildrenFragment : Fragment() {
    private var viewFragment: View? =null
    /**
     * Set on the first onViewCreated, so a later onViewCreated on the same cached view does not
     * register listeners again or start another fetch.
     */
    private var viewCreated:Boolean = false
    var adapter: ChildrenAdapter?= null
    private lateinit var globalVariableClass:GlobalVariableClass
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is inflated once and reused on later calls
        if (viewFragment==null){
            viewFragment=inflater.inflate(R.layout.my_children_fragment, container, false)
            return viewFragment
        }
        return viewFragment
    }

    /**
     * Created once with a span count of 2 and given to the recycler view again after every
     * successful load.
     */
    var layoutManager: GridLayoutManager? = null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        if (!viewCreated) {
            viewCreated = true
            super.onViewCreated(view, savedInstanceState)
            setHasOptionsMenu(false)
            layoutManager = GridLayoutManager(activity,2)


            // A refresh runs the same fetch, and its success, catch and fail branches each set
            // isRefreshing back to false.
            requireView().childrenRecyclerViewLayout.srl_swipeRefreshLayout?.setOnRefreshListener{
                getAllMyChildren()

            }

            // Context.getColor(int) needs API 23 (M), so older devices get a fixed hex colour
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                childrenRecyclerViewLayout.srl_swipeRefreshLayout?.setColorSchemeColors(activity!!.getColor(R.color.colorPrimary))


            } else
                requireView().childrenRecyclerViewLayout.srl_swipeRefreshLayout?.setColorSchemeColors(Color.parseColor("#5C77C5"))

        // Must be set before getAllMyChildren, which reads userToken from it. The refresh listener
        // above can only fire later, through a user gesture.
        globalVariableClass = activity?.application as GlobalVariableClass
            requireView().pb_childrenIndicator?.show()
        getAllMyChildren()

    }
    }




    /**
     * Requests the children with the token and tags the call with this fragment's name. The
     * callbacks below handle the JSON result.
     */
    private fun getAllMyChildren() {
UtilsClass().doPromise(activity!!,mapOf("token" to globalVariableClass.userToken),"MyChildrenFragment","https://api.parentportal.example/api/parents/children")
    .success {
        var childData = ArrayList<ChildrenModels>()
        try{
            // For an empty data array the range 0..-1 is empty, which gives an empty adapter. A
            // missing data key makes the !! throw, and the catch below still stops both
            // indicators.
            for (index in 0..(it as JSONObject).optJSONArray("data")!!.length()-1){
                val obj= it.optJSONArray("data")!!.optJSONObject(index)
                var id=obj.optInt("id",0)
                var firstName=obj?.optJSONObject("attributes")?.optString("first_name","")
                var lastName=obj?.optJSONObject("attributes")?.optString("last_name","")

                var gender=obj?.optJSONObject("attributes")?.optString("gender","")
                var groupName =obj?.optJSONObject("relationships")?.optJSONObject("group")?.optJSONObject("attributes")?.optString("title","")
                var code =obj?.optJSONObject("attributes")?.optString("code")
                // Keeps the parents array as JSON text. If the array is absent, toString on null
                // yields "null".
                var parents=obj?.optJSONObject("relationships")?.optJSONArray("parents").toString()
                var birthDate=obj?.optJSONObject("attributes")?.optString("birth_date","")
                var nationality=obj?.optJSONObject("attributes")?.optString("nationality","")
                var nationalID=obj?.optJSONObject("attributes")?.optString("national_id","")
                var placeOfBirth=obj?.optJSONObject("attributes")?.optString("place_of_birth","")
                var languagesSpoken=obj?.optJSONObject("attributes")?.optString("languages_spoken")
                var idNumber=obj?.optJSONObject("attributes")?.optString("id_number","")
                var startDate=obj?.optJSONObject("attributes")?.optString("start_date","")
                var endDate=obj?.optJSONObject("attributes")?.optString("end_date","")
                var bloodType=obj?.optJSONObject("attributes")?.optString("blood_type","")
                // The !! throws when attributes is missing, and that one bad entry drops the whole
                // list into the catch block.
                var image=obj?.optJSONObject("attributes")?.optString("image","")!!
                var estimatedAge=obj?.optJSONObject("attributes")?.optString("age","")

                childData.add(ChildrenModels(id,firstName,lastName,gender,groupName,code,parents,birthDate,nationality,nationalID,placeOfBirth,languagesSpoken,idNumber,startDate,endDate,bloodType,image,estimatedAge))


            }

            // A fresh adapter replaces any earlier one on every load, so the grid shows only the
            // latest response.
            adapter = ChildrenAdapter(childData,globalVariableClass, activity!!)
            // The view work goes to the cached view, which stays while this screen is on the back
            // stack; once it is destroyed, nothing.
            activity?.runOnUiThread {
                viewFragment?.childrenRecyclerViewLayout?.rv_recyclerView?.scheduleLayoutAnimation()
                viewFragment?.childrenRecyclerViewLayout?.rv_recyclerView?.layoutManager =
                    layoutManager
                viewFragment?.childrenRecyclerViewLayout?.rv_recyclerView?.adapter = adapter
                viewFragment?.pb_childrenIndicator?.hide()
                viewFragment?.childrenRecyclerViewLayout?.srl_swipeRefreshLayout?.isRefreshing = false
            }

        }catch (e:Exception){
            activity?.runOnUiThread {
                viewFragment?.pb_childrenIndicator?.hide()
                viewFragment?.childrenRecyclerViewLayout?.srl_swipeRefreshLayout?.isRefreshing = false
            }
            UtilsClass.writeLogs(activity,"","NewsFragment",null,false,null,e)

        }
    }
    .fail {
        // The request failed: the previous adapter, if any, stays in place while the indicators
        // stop and the failure value goes to the error dialog.
        activity?.runOnUiThread {
            viewFragment?.pb_childrenIndicator?.hide()
            viewFragment?.childrenRecyclerViewLayout?.srl_swipeRefreshLayout?.isRefreshing = false

            doAsync {
                UtilsClass.showErrorDialog(it,activity as AppCompatActivity)
            }
        }

    }


    }


    }
