/*
 * Shows a paged list of the signed-in parent's activities fetched from the server, with
 * pull-to-refresh, scroll-triggered paging, a date filter, a child filter and a notification
 * badge, then fills the daycare header from a config request. onViewCreated wires the listeners
 * once and starts getActivitiesList for page 1. That method builds its query from pageNumber,
 * searchDateTerm and searchChildTerm, parses the reply off the UI thread and merges it into
 * dataForList on the UI thread. After each successful reply it calls getConfigData. Each filter
 * change resets pageNumber to 1 and loadMore to true before refetching, so paging always restarts
 * from the first page of the new result set.
 */
package com.valnovia.app4daycareparentapp

import Adapters.ActivitiesAdapter
import CustomComponent.CustomRecyclerView
import Models.ActivitiesModels
import Models.AppDatabase
import Models.UserInfoInterface
import Models.UserInfoModel
import Utils.UtilsClass
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.squareup.picasso.Picasso
import com.vlonjatg.progressactivity.ProgressConstraintLayout
import com.wang.avi.AVLoadingIndicatorView
import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONObject

class ActivitiesFragment : Fragment() {
    /**
     * Taken from the application object in onViewCreated; it supplies the user token and the day
     * care code used in requests.
     */
    lateinit var globalVariableClass: GlobalVariableClass
    var activitiesAdapter: ActivitiesAdapter? = null
    var layout: LinearLayoutManager? = null
    /**
     * Room DAO built in onViewCreated; getConfigData reads the user from it and deletes the user
     * through it.
     */
    lateinit var db: UserInfoInterface
    /**
     * Null until the background getUser call in onViewCreated finishes; getConfigData passes it on
     * and deletes it on a version mismatch.
     */
    var user: UserInfoModel? = null
    private var viewFragment: View? = null // This will be used to check whether the onCreateView has been called or not.

    /**
     * One-based page asked for next; raised before a further page is fetched and lowered again
     * when that fetch fails.
     */
    var pageNumber = 1
    /**
     * Set false once the server reports current_page equal to last_page, which stops the scroll
     * listener from asking for more.
     */
    var loadMore = true
    // True while a further page is being fetched, so scrolling asks for no other page meanwhile.
    private var isLoadingMore = false
    /**
     * Passed itself to ActivitiesAdapter; the same instance is cleared or appended to, then the
     * adapter is notified or replaced.
     */
    var dataForList = ArrayList<ActivitiesModels>()
    /**
     * onCreateView hands back the cached view, so onViewCreated can run again on it; this flag
     * keeps listeners and the receiver from being added twice.
     */
    private var viewCreated = false
    /**
     * Query suffix appended after the page number, for example "&from_date=A&to_date=B"; empty
     * means no date filter.
     */
    private var searchDateTerm = ""
    /**
     * Query suffix such as "&child_id[0]=id"; empty means every child.
     */
    var searchChildTerm = ""
    /**
     * Row positions chosen in the last child dialog, reused as its initial selection.
     */
    var selectedIndices: ArrayList<Int>? = arrayListOf()

    /**
     * The first call inflates and keeps the layout; later calls return the same view so the list
     * and its scroll state survive.
     */
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: android.os.Bundle?
    ): View? {

        // If we had already inflated the layout, simply return the view that has already been inflated
        if (viewFragment == null) {
            // Inflate the layout containing a title & body text.
            viewFragment = inflater.inflate(R.layout.activities_fragment, container, false)
            return viewFragment
        }
        // Otherwise, just return view which has already inflated previously
        return viewFragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if(viewCreated) {
            return
        }
        viewCreated = true
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        // The DAO is ready before any request below, because getConfigData needs db after the
        // first reply.
        db = Room.databaseBuilder(activity as AppCompatActivity, AppDatabase::class.java, "user_info").build().userDao()
        // Runs in the background, so user may still be null when the first config reply arrives.
        doAsync {
            user = db.getUser()
        }
        globalVariableClass = activity?.application as GlobalVariableClass



        // getColor on Context needs API 23; older devices get a fixed colour instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requireView().findViewById<View>(R.id.activitiesRecyclerViewLayout).findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setColorSchemeColors(requireActivity().getColor(R.color.colorPrimary))
        } else {
            requireView().findViewById<View>(R.id.activitiesRecyclerViewLayout).findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setColorSchemeColors(Color.parseColor("#5C77C5"))
        }

        // Pull-to-refresh drops both filters and paging state and reloads page 1.
        requireView().findViewById<View>(R.id.activitiesRecyclerViewLayout).findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setOnRefreshListener {
            clearValues()
            getHomeScreenData()
        }

        // Created here but attached to the recycler only when a first page arrives, as the scroll
        // listener reads it.
        layout = LinearLayoutManager(activity)
        requireView().findViewById<View>(R.id.activitiesRecyclerViewLayout).findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolling can trigger paging.
                if (dy > 0) {
                    val visibleItemCount = layout!!.childCount
                    val pastVisibleItems = layout!!.findFirstVisibleItemPosition()

                    // Example: 5 visible rows, first visible position 15 and 20 items give 20 >=
                    // 20, so the next page is asked for.
                    if (visibleItemCount + pastVisibleItems >= layout!!.itemCount) {
                        if (loadMore && !isLoadingMore) {
                            isLoadingMore = true
                            pageNumber++
                            getActivitiesList(true)
                        }
                    }
                }
            }
        })

        // Stores the intent's decrementBy value (0 when absent) as the new unread count, replacing
        // the old value rather than subtracting from it.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(localContext: Context, intent: Intent) {
                activity?.getSharedPreferences("myPreferences", Context.MODE_PRIVATE)?.edit()?.run {
                    putInt("unReadMessages", intent.getIntExtra("decrementBy", 0))
                    apply()
                }
            }
        }, IntentFilter("REQUEST_PROCESSED"))

        // Hidden again by each callback of getActivitiesList.
        requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_activityIndicator)?.show()

        getHomeScreenData()
    }

    /**
     * Draws the notification icon with the stored unread count, which defaults to 0.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflate the options menu from XML
        inflater.inflate(R.menu.toolbar_menu_header_activities, menu)
        val menuItem = menu.findItem(R.id.notificationItem)
        val unread = activity?.getSharedPreferences("myPreferences", Context.MODE_PRIVATE)?.getInt("unReadMessages", 0)
        menuItem.icon = buildCounterDrawable(unread!!, R.drawable.notifications)

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.calenderMenuItem -> {
                val utilsClass = UtilsClass(requireActivity())
                // A chosen range replaces the date filter, keeps any child filter and reloads from
                // page 1.
                utilsClass.showDateDialog(onSuccess = { start_date, end_date ->
                    pageNumber = 1
                    loadMore = true
                    searchDateTerm = "&from_date=$start_date&to_date=$end_date"
                    getActivitiesList()
                })
                return true
            }
            R.id.childMenuItem -> {
                // The child filter dialog needs the children list first, so it is opened from that
                // request's callback.
                getChildrenList()
                return true
            }

        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Renders the badge layout off-screen: it measures with UNSPECIFIED so it takes its natural
     * size, lays it out at 0,0, then copies the drawing cache into a bitmap.
     */
    private fun buildCounterDrawable(count: Int, backgroundImageId: Int): Drawable {
        //Inflate the view from a predefined XML layout (no need for root id, using entire layout)
        val inflater = LayoutInflater.from(activity)
        val view = inflater.inflate(R.layout.toolbar_icons_badge_counter, null)
        //Set a custom background for the view
        view.setBackgroundResource(backgroundImageId)
        // A count of 0 hides the panel; for example 3 shows the text "3".
        if (count == 0) {
            //If the counter is zero, simply hide the '0' value
            val counterTextPanel: View = view.findViewById(R.id.counterValuePanel)
            counterTextPanel.visibility = View.GONE
        } else {
            //If the value is more than zero, set it in the text view
            val textView: TextView = view.findViewById(R.id.count)
            textView.text = "$count"
        }
        //Measure the view based on the layout parameters
        view.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        view.isDrawingCacheEnabled = true
        view.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
        // The copy is taken before the cache is disabled, since the cached bitmap may be released
        // then.
        val bitmap = Bitmap.createBitmap(view.drawingCache)
        view.isDrawingCacheEnabled = false
        return BitmapDrawable(resources, bitmap)
    }

    /**
     * Called only from pull-to-refresh; it resets both filters and the dialog selection too.
     */
    private fun clearValues() {
        pageNumber = 1
        loadMore = true
        searchDateTerm = ""
        searchChildTerm = ""
        selectedIndices?.clear()
    }

    private fun getHomeScreenData() {
        getActivitiesList()
    }

    /**
     * loadMoreData is true only from the scroll listener; it decides between appending and
     * replacing, and whether a failure lowers pageNumber.
     */
    private fun getActivitiesList(loadMoreData: Boolean = false) {
        val uc = UtilsClass()
        // Example query: page 2 with a date filter and one child gives
        // "page=2&from_date=A&to_date=B&child_id[0]=id".
        uc.doPromise(requireActivity(), mapOf("token" to globalVariableClass.getUserToken()), "ActivitiesFragment", "https://portal.example/api/parents/activities?page=$pageNumber$searchDateTerm$searchChildTerm").success { json ->
            isLoadingMore = false
            try {
                json as JSONObject
                val isLastPage: Boolean

                // A missing meta object makes the !! throw, which the catch below handles like a
                // bad reply. Example: current_page 3 and last_page 3 mark the last page.
                if (json.optJSONObject("meta")!!.optInt("current_page", 0) == json.optJSONObject("meta")!!.optInt("last_page", 0)) {
                    loadMore = false
                    activitiesAdapter?.showLoading()
                    isLastPage = true
                } else {
                    isLastPage = false
                }
                // Items are parsed into a separate list here and only merged into dataForList on
                // the UI thread.
                val pageItems = ArrayList<ActivitiesModels>()
                for (i in 0 until json.getJSONArray("data").length()) {

                    // Missing nested objects yield null through the safe calls; the last value
                    // joins date and time with a space, and becomes "null null" when attributes is
                    // absent.
                    pageItems.add(ActivitiesModels(
                            json.getJSONArray("data").getJSONObject(i).optInt("id", 0),
                            json.getJSONArray("data").getJSONObject(i).optJSONObject("relationships")?.optJSONObject("type")?.optJSONObject("attributes")?.optString("title", ""),
                            json.getJSONArray("data").getJSONObject(i).optJSONObject("relationships")?.optJSONObject("child")?.optString("name", ""),
                            json.getJSONArray("data").getJSONObject(i).optJSONObject("relationships")?.optJSONObject("child")?.optString("image", ""),
                            json.getJSONArray("data").getJSONObject(i).optJSONObject("relationships")?.optJSONObject("type")?.optJSONObject("attributes")?.optString("image", ""),
                            json.getJSONArray("data").getJSONObject(i).optJSONObject("attributes")?.optString("image", ""),
                            json.getJSONArray("data").getJSONObject(i).optJSONObject("attributes")?.optString("notes"),
                            json.getJSONArray("data").getJSONObject(i).optJSONObject("attributes")?.optString("time"),
                            json.getJSONArray("data").getJSONObject(i).optJSONObject("relationships")?.optJSONObject("child")?.optString("gender", ""),
                            json.getJSONArray("data").getJSONObject(i).optJSONObject("attributes")?.optString("summary", ""),
                            "${json.getJSONArray("data").getJSONObject(i).optJSONObject("attributes")?.optString("date")} ${json.getJSONArray("data").getJSONObject(i).optJSONObject("attributes")?.optString("time")}"))
                }
                activity?.runOnUiThread {
                    // The list is changed here, on the UI thread that the adapter reads it on. A
                    // first page or a filter change replaces the list. A further page appends to it.
                    if (!loadMoreData) {
                        dataForList.clear()
                    }
                    dataForList.addAll(pageItems)

                    // For using the progress layout.
                    view?.findViewById<View>(R.id.activitiesRecyclerViewLayout)?.findViewById<ProgressConstraintLayout>(R.id.prl_emptyState)?.showContent()
                    // A further page only refreshes the adapter, a first page sets up a new one
                    if (loadMoreData) {
                        activitiesAdapter?.notifyDataSetChanged()
                    } else {
                        // A first page or a filter change replays the layout animation and gets a
                        // fresh adapter that knows whether this page is the last.
                        view?.findViewById<View>(R.id.activitiesRecyclerViewLayout)?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.apply {
                            scheduleLayoutAnimation()
                            setLayoutManager(layout)
                        }
                        activitiesAdapter = ActivitiesAdapter(dataForList, globalVariableClass, requireActivity(), isLastPage)
                        view?.findViewById<View>(R.id.activitiesRecyclerViewLayout)?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.adapter = activitiesAdapter
                    }

                    view?.findViewById<AVLoadingIndicatorView>(R.id.pb_activityIndicator)?.hide()
                    view?.findViewById<View>(R.id.activitiesRecyclerViewLayout)?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false

                    // The empty state shows only after the merge, for example when a filter
                    // matches nothing.
                    if (dataForList.size == 0) {
                        view?.findViewById<View>(R.id.activitiesRecyclerViewLayout)?.findViewById<ProgressConstraintLayout>(R.id.prl_emptyState)?.showEmpty(R.drawable.no_activities, getString(R.string.noActivitiesTitle), getString(R.string.noActivitiesDescription))

                    }
                }
            } catch (ex: Exception) {
                // The page that failed is asked for again on the next scroll.
                if (loadMoreData) pageNumber--
                activity?.runOnUiThread {
                    view?.findViewById<View>(R.id.activitiesRecyclerViewLayout)?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
                    view?.findViewById<AVLoadingIndicatorView>(R.id.pb_activityIndicator)?.hide()
                }
                UtilsClass.writeLogs(activity, "", "ActivitiesFragment", null, false, null, ex)
            }
            // Runs after every successful reply, including further pages, so the header and the
            // version check refresh each time.
            getConfigData()
            activity?.runOnUiThread {
                view?.findViewById<AVLoadingIndicatorView>(R.id.pb_activityIndicator)?.hide()
            }

        }.fail {
            // Cleared here too, so a failed fetch does not block later scroll paging.
            isLoadingMore = false
            if (loadMoreData) pageNumber--
            activity?.runOnUiThread {
                // Hide the progressbar
                view?.findViewById<AVLoadingIndicatorView>(R.id.pb_activityIndicator)?.hide()
                activitiesAdapter?.showLoading()
                view?.findViewById<View>(R.id.activitiesRecyclerViewLayout)?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
                doAsync {
                    UtilsClass.showErrorDialog(it, activity as AppCompatActivity,
                            requireView().findViewById<View>(R.id.activitiesRecyclerViewLayout)?.findViewById(R.id.prl_emptyState), dataForList.size)
                }
            }
        }
    }

    /**
     * Fills the daycare header from the config reply's data object, where missing keys show as
     * empty text, loads the logo, and forces a new login when the server's mobile_version is not
     * listed in the build's apiVersionMap.
     */
    internal fun getConfigData() {
        val uc = UtilsClass()
        uc.getConfigData(activity, user, "ActivitiesFragment", db, globalVariableClass, { json ->

            view?.findViewById<TextView>(R.id.daycareTitle)?.text = json.optJSONObject("data")?.optString("application_name", "")
            view?.findViewById<TextView>(R.id.daycareLocation)?.text = json.optJSONObject("data")?.optString("location", "")
            view?.findViewById<TextView>(R.id.dayCarePhone)?.text = json.optJSONObject("data")?.optString("phone", "")
            view?.findViewById<TextView>(R.id.dayCareEmail)?.text = json.optJSONObject("data")?.optString("email", "")

            activity?.runOnUiThread {
                try {
                    // The logo path combines the day care code and the logo name; when logo is
                    // absent optString returns null and the path ends in "null". Errors raised
                    // while starting the load are only printed.
                    Picasso.get().load("https://portal.example/uploads/" + globalVariableClass.getDayCareCode() + "/small/" + json.optJSONObject("data")?.optString("logo", null))
                            .fit().centerInside().placeholder(R.drawable.loading_remote_images).error(R.mipmap.ic_launcher).into(requireView().findViewById<ImageView>(R.id.daycareImage))
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

                // Force a new login when the server reports a version this build does not support
                val versionMap = BuildConfig.apiVersionMap
                val serverVersion: String? = json.optJSONObject("data")?.optString("mobile_version", "")
                // indexOf gives -1 when the version is absent, so a missing mobile_version, read
                // as "", counts as incompatible unless the list holds "".
                val isIncompatibleWithAppVersion: Boolean = versionMap.indexOf(serverVersion) == -1

                if (isIncompatibleWithAppVersion) {
                    doAsync {
                        // Deletion and clearing run in the background while the login screen is
                        // started straight away.
                        db.delete(user!!)
                        globalVariableClass.clearGlobalUser()
                    }
                    val intent = Intent(activity, LoginActivity::class.java)
                    intent.putExtra("isShowDialog", true)
                    startActivity(intent)
                }
            }
        }, {
            activity?.runOnUiThread {
                doAsync {
                    UtilsClass.showErrorDialog(it, activity as AppCompatActivity,
                            requireView().findViewById<View>(R.id.activitiesRecyclerViewLayout)?.findViewById(R.id.prl_emptyState), dataForList.size)
                }
            }
        })
    }

    /**
     * Fetches every child of the parent, shows a multi-choice dialog of their names, and on submit
     * rebuilds searchChildTerm from the chosen rows and reloads page 1.
     */
    private fun getChildrenList() {
        requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_activityIndicator).show()
        val uc = UtilsClass()
        uc.doPromise(requireActivity(), mapOf("token" to globalVariableClass.getUserToken()), "ActivitiesFragment", "https://portal.example/api/parents/children/all").success { json ->
            json as JSONObject

            val childrenList = arrayListOf<String>()

            // The data object maps child ids (keys) to names (values). toJSONArray(names()) lists
            // the values in the same order as names(), so dialog row i matches names().get(i) used
            // when building the filter. A parent with no children gets an empty list.
            val names = json.optJSONObject("data")?.toJSONArray(json.optJSONObject("data")?.names()) ?: JSONArray()

            for (index in 0 until names.length()) {
                childrenList.add(names.get(index).toString())

            }
            activity?.runOnUiThread {
                val dialog = MaterialDialog(requireContext())
                dialog.cornerRadius(10F)
                dialog.title(R.string.childFilter)
                // The previous choice is preselected; the callback runs when the submit button is
                // pressed.
                dialog.listItemsMultiChoice(items = childrenList, initialSelection = selectedIndices!!.toTypedArray().toIntArray()) { _, indices, _ ->
                    pageNumber = 1
                    loadMore = true
                    // The new choice replaces the old one rather than adding to it.
                    selectedIndices!!.removeAll(selectedIndices!!)
                    selectedIndices!!.addAll(indices.toTypedArray())
                    searchChildTerm = ""
                    // Example: data keys ["12","40"] with only row 1 chosen gives
                    // "&child_id[0]=40"; choosing no row leaves the term empty, which removes the
                    // child filter.
                    for (selectedIndexValue in 0 until selectedIndices!!.size) {
                        searchChildTerm += "&child_id[$selectedIndexValue]=${json.optJSONObject("data")?.names()!!.get(selectedIndices!![selectedIndexValue])}"
                    }
                    // The date filter stays in force alongside the new child filter.
                    getActivitiesList()
                }
                dialog.positiveButton(R.string.submit)
                dialog.show()
                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_activityIndicator).hide()
            }
        }.fail {
            // On failure the spinner is hidden and the error dialog is given the current list
            // size.
            requireActivity().runOnUiThread {
                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_activityIndicator).hide()
                doAsync {
                    UtilsClass.showErrorDialog(it, activity as AppCompatActivity,
                            requireView().findViewById<View>(R.id.activitiesRecyclerViewLayout)?.findViewById(R.id.prl_emptyState), dataForList.size)
                }
            }
        }
    }


}
