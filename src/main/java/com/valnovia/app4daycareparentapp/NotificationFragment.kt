/*
 * Shows the signed-in user's notifications as a paged list fetched from the server with a token
 * header, with pull-to-refresh, loading of further pages on scroll, deletion after a confirmation
 * dialog and invoice downloads from list rows. onViewCreated wires the listeners once and calls
 * getNotificationList, which parses one page and then, on the UI thread, either replaces or
 * extends dataForList. pageNumber, loadMore and isLoadingMore are shared by the scroll listener
 * and the fetch callbacks, and clearValues must run before any fetch that restarts from the first
 * page. A deletion goes through onDeleteNotificationPromise, which turns a Fuel DELETE into a
 * Kovenant promise, and a successful deletion ends in a full reload.
 */
package com.valnovia.app4daycareparentapp

import Adapters.NotificationAdapter
import CustomComponent.CustomRecyclerView
import Models.NotifcationModel
import Utils.UtilsClass
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onCancel
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.httpDelete
import com.github.kittinunf.fuel.json.responseJson
import com.vlonjatg.progressactivity.ProgressConstraintLayout
import com.wang.avi.AVLoadingIndicatorView
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import org.jetbrains.anko.doAsync
import org.json.JSONObject

/**
 * The fragment keeps its inflated view across view recreation, so the view, the layout manager and
 * the listeners registered on it belong to this one fragment instance.
 */
class NotificationFragment: Fragment() {

    // RecyclerView variables.
    var layout: LinearLayoutManager?                 = null
    /**
     * Replaced on every first-page load, and null until the first page arrives. Each adapter is
     * given dataForList itself, so later appends show after notifyDataSetChanged.
     */
    var notificationAdapter: NotificationAdapter?   = null

    // GlobalVariableClass.
    lateinit var globalVariableClass: GlobalVariableClass

    // ViewFragment.
    private var viewCreated = false
    /**
     * Inflated once and handed back on each later onCreateView, which is why the setup guarded by
     * viewCreated can run only once.
     */
    private var viewFragment: View? = null

    // PageNumber.
    private var pageNumber = 1

    // LoadMore.
    var loadMore = true

    // True while a further page is being fetched, so scrolling asks for no other page meanwhile.
    private var isLoadingMore = false

    /**
     * The same list object is shared with the adapter, so it is never reassigned, only cleared and
     * filled, and only inside runOnUiThread.
     */
    var dataForList = ArrayList<NotifcationModel>()

    /**
     * The first call inflates without attaching to the container, and every later call returns
     * that same view instead of inflating a new one.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (viewFragment == null) {
            viewFragment = inflater.inflate(R.layout.notification_fragment, container, false)
        }
        return viewFragment
    }

    /**
     * Because the same view comes back, the flag keeps listeners and the first fetch from being
     * set up twice. super is also called only on that first pass.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (!viewCreated) {
            viewCreated = true
            super.onViewCreated(view, savedInstanceState)

            setHasOptionsMenu(false)

            // GlobalVariableClass.
            globalVariableClass = activity?.application as GlobalVariableClass

            // Default colors.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                // Context.getColor needs API 23, so older devices get a fixed hex colour instead
                // of the resource.
                view.findViewById<View>(R.id.notificationsRecyclerViewLayout)!!.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setColorSchemeColors(activity!!.getColor(R.color.colorPrimary))
            else
                view.findViewById<View>(R.id.notificationsRecyclerViewLayout)!!.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setColorSchemeColors(Color.parseColor("#5C77C5"))


            // SwipeRefreshLayout.
            view.findViewById<View>(R.id.notificationsRecyclerViewLayout)!!.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setOnRefreshListener {
                // Clear values.
                clearValues()

                // clearValues sets the page back to 1 before the fetch, and the default
                // loadMoreData of false makes the result replace the list instead of extending it.
                getNotificationList()
            }


            // RecyclerView layout.
            layout = LinearLayoutManager(activity)

            // OnScrollListener.
            view.findViewById<View>(R.id.notificationsRecyclerViewLayout)!!.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.addOnScrollListener(object: RecyclerView.OnScrollListener() {
                // Only downward scrolls (dy > 0) can ask for another page.
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Values of needed data.
                    if (dy > 0) {
                        // True once the last item is on screen. For example, with 10 items, first
                        // visible position 4 and 6 visible children, 6 + 4 >= 10 triggers a fetch.
                        if (layout?.childCount!! + layout?.findFirstVisibleItemPosition()!! >= layout?.itemCount!!) {
                            // LoadMore.
                            if (loadMore && !isLoadingMore) {
                                // Set before the fetch so that further scroll events during the
                                // request are ignored. Both the success and fail callbacks clear
                                // it.
                                isLoadingMore = true
                                // Incremented before the request builds its URL. The fail and
                                // parse-error paths decrement it again, so the same page is asked
                                // for on the next scroll.
                                pageNumber++
                                getNotificationList(true)
                            }
                        }
                    }
                }
            })

            // Loading indicator.
            view.findViewById<AVLoadingIndicatorView>(R.id.pb_notificationIndicator)?.visibility = View.VISIBLE

            // The first load uses page 1 and replaces the list.
            getNotificationList()
        }
    }

    // NotificationList
    private fun getNotificationList(loadMoreData: Boolean = false) {
        // The URL reads pageNumber when the call is made, so it must already hold the wanted page.
        // The success value is treated as a JSONObject.
        UtilsClass().doPromise(activity!!, mapOf("token" to globalVariableClass.userToken), "NotificationFragment", "https://app.kids-center.example/api/notifications?page=$pageNumber").success {
            // Cleared before parsing, so a parse failure still lets a later scroll retry.
            isLoadingMore = false
            try {
                var isLastPage = false

                // Load more check.
                if ((it as JSONObject).optJSONObject("meta")?.optInt("current_page", 0)!! == it.optJSONObject("meta")?.optInt("last_page", 0)!!) {
                    // Reached when meta's current_page equals last_page, for example 3 and 3,
                    // which stops scroll paging. A missing meta makes the !! above throw into the
                    // catch.
                    loadMore = false
                    notificationAdapter?.showLoading()
                    isLastPage = true
                }

                // Rows are built off the UI thread and only added to dataForList inside
                // runOnUiThread.
                val pageItems = ArrayList<NotifcationModel>()
                // A missing "data" array throws into the catch. An empty array adds no rows.
                for (i in 0 until it.getJSONArray("data").length()) {
                    // A row without attributes still gets a model with null fields. A missing id
                    // becomes 0.
                    val attributes = it.getJSONArray("data").getJSONObject(i)?.optJSONObject("attributes")

                    pageItems.add(
                        NotifcationModel(
                            id          = it.getJSONArray("data").getJSONObject(i).optInt("id", 0),
                            title       = attributes?.optString("title", ""),
                            content     = attributes?.optString("content", ""),
                            createdAt   = attributes?.optString("created_at", ""),
                            type        = attributes?.optString("type", ""),
                            entityId    = attributes?.optInt("entity_id", 0)
                        )
                    )
                }

                // If the fragment has no activity by now, no view or list update happens, although
                // isLoadingMore was already cleared.
                activity?.runOnUiThread {
                    // Clear data if refresh. The list is changed here, on the UI thread that the
                    // adapter reads it on.
                    if(!loadMoreData)
                        // Clearing only here means the old rows stay visible until the refreshed
                        // page arrives.
                        dataForList.clear()
                    dataForList.addAll(pageItems)

                    // Show content.
                    view?.findViewById<View>(R.id.notificationsRecyclerViewLayout)?.findViewById<ProgressConstraintLayout>(R.id.prl_emptyState)?.showContent()

                    // An appended page only needs a notify. A first or refreshed page gets a new
                    // adapter, the layout manager and a layout animation.
                    if(loadMoreData)
                    // Notify load more data.
                        notificationAdapter?.notifyDataSetChanged()
                    else {
                        // Scheduled before the new adapter is attached, so the animation applies
                        // to the freshly bound rows.
                        view?.findViewById<View>(R.id.notificationsRecyclerViewLayout)?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.scheduleLayoutAnimation()

                        // The same LinearLayoutManager is read by the scroll listener, so its item
                        // counts match this list.
                        view?.findViewById<View>(R.id.notificationsRecyclerViewLayout)?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.layoutManager = layout
                        // isLastPage tells the new adapter the paging state on a first page, when
                        // showLoading above could only reach the previous adapter or none.
                        notificationAdapter = NotificationAdapter(
                            dataForList,
                            activity!!,
                            isLastPage,
                            { notificationId ->
                                val dialog = MaterialDialog(activity!!)
                                // Each of the three ways out of the dialog cancels it, and only
                                // the positive button starts the deletion.
                                dialog.apply {
                                    cornerRadius(10f)
                                    title(R.string.alert)
                                    message(R.string.deleteNotificationConfirmationMessage)
                                    positiveButton(R.string.delete){
                                        // Deletion runs asynchronously and reloads the list on
                                        // success.
                                        onDeleteNotification(notificationId)
                                        it.cancel()
                                    }
                                    negativeButton(R.string.cancel){
                                        it.cancel()
                                    }
                                    onCancel {
                                        it.cancel()
                                    }
                                }.show()
                            },
                            { entityId ->
                                view!!.findViewById<View>(R.id.notificationsRecyclerViewLayout)!!.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = true
                                // The refresh spinner runs while the invoice for entityId is
                                // fetched. The first two callbacks both stop the spinner and hide
                                // the indicator, and the third does the same, calls showLoading
                                // and opens the error dialog.
                                UtilsClass().downloadInvoice(activity, globalVariableClass, entityId,
                                    "NotificationFragment",
                                    {
                                        activity?.runOnUiThread {
                                            view!!.findViewById<View>(R.id.notificationsRecyclerViewLayout)!!.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
                                            view?.findViewById<AVLoadingIndicatorView>(R.id.pb_notificationIndicator)?.visibility = View.GONE
                                        }
                                    },{
                                        activity?.runOnUiThread {
                                            view!!.findViewById<View>(R.id.notificationsRecyclerViewLayout)!!.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
                                            view?.findViewById<AVLoadingIndicatorView>(R.id.pb_notificationIndicator)?.visibility = View.GONE
                                        }
                                    }, {
                                        activity?.runOnUiThread {
                                            view?.findViewById<AVLoadingIndicatorView>(R.id.pb_notificationIndicator)?.visibility = View.GONE
                                            notificationAdapter?.showLoading()
                                            view!!.findViewById<View>(R.id.notificationsRecyclerViewLayout)!!.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false

                                            // Runs showErrorDialog inside doAsync with the failure
                                            // value, the activity, the empty-state layout and the
                                            // current row count.
                                            doAsync {
                                                UtilsClass.showErrorDialog(it, activity as AppCompatActivity, view?.findViewById<View>(R.id.notificationsRecyclerViewLayout)?.findViewById<ProgressConstraintLayout>(R.id.prl_emptyState), dataForList.size)
                                            }
                                        }
                                    })
                        })
                        // Attaching the adapter last means it is bound after the layout manager is
                        // set.
                        view?.findViewById<View>(R.id.notificationsRecyclerViewLayout)?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.adapter = notificationAdapter
                    }
                    // Both the append and the replace paths end by hiding the indicator and
                    // stopping the refresh spinner.
                    view?.findViewById<AVLoadingIndicatorView>(R.id.pb_notificationIndicator)?.visibility = View.GONE
                    view?.findViewById<View>(R.id.notificationsRecyclerViewLayout)?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false

                    // No data state.
                    if(dataForList.size == 0)
                        // After a replace, this means the server's first page had no items.
                        view?.findViewById<View>(R.id.notificationsRecyclerViewLayout)?.findViewById<ProgressConstraintLayout>(R.id.prl_emptyState)?.showEmpty(R.drawable.no_notification, getString(R.string.noNotifications), getString(R.string.noNotificationsDescription))
                }
            }
            catch (e: Exception) {
                // A parse failure only stops the indicators and writes a log. Rows already loaded
                // stay in place, and the page that failed is asked for again on the next scroll.
                if (loadMoreData) pageNumber--
                activity?.runOnUiThread {
                    // SwipeRefreshLayout.
                    view!!.findViewById<View>(R.id.notificationsRecyclerViewLayout)!!.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
                    view?.findViewById<AVLoadingIndicatorView>(R.id.pb_notificationIndicator)?.visibility = View.GONE
                }
                // Logged with an empty URL and the exception. isLoadingMore was already cleared on
                // entry.
                UtilsClass.writeLogs(activity, "", "NotificationFragment", null, false, null, e)
            }
        }
        .fail {
            // Cleared here as well, so a failed request does not block later scroll paging.
            isLoadingMore = false
            // A refresh stays on page 1. Only a failed append undoes the increment made in the
            // scroll listener.
            if (loadMoreData) pageNumber--
            activity?.runOnUiThread {
                view?.findViewById<AVLoadingIndicatorView>(R.id.pb_notificationIndicator)?.visibility = View.GONE
                // Called on the current adapter on failure as well, and does nothing if no adapter
                // has been built yet.
                notificationAdapter?.showLoading()
                view!!.findViewById<View>(R.id.notificationsRecyclerViewLayout)!!.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false

                doAsync {
                    UtilsClass.showErrorDialog(it, activity as AppCompatActivity, view?.findViewById<View>(R.id.notificationsRecyclerViewLayout)?.findViewById<ProgressConstraintLayout>(R.id.prl_emptyState), dataForList.size)
                }
            }
        }
    }

    /**
     * A successful deletion shows a toast and reloads from page 1. A failure hides the indicators
     * and opens the error dialog with the rejection value.
     */
    fun onDeleteNotification(notificationId: Int) {
        onDeleteNotificationPromise(notificationId).success {
            activity?.runOnUiThread {
                // Success message.
                Toast.makeText(activity, getString(R.string.notificationDeletedSuccessfully), Toast.LENGTH_LONG).show()

                // SwipeRefreshLayout.
                view!!.findViewById<View>(R.id.notificationsRecyclerViewLayout)!!.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = true

                // Clear values.
                clearValues()

                // Reloading page 1 replaces the whole list and builds a new adapter, so the
                // deleted row disappears and paging starts over.
                getNotificationList()
            }
        }
        .fail {
            activity?.runOnUiThread {
                view?.findViewById<AVLoadingIndicatorView>(R.id.pb_notificationIndicator)?.visibility = View.GONE
                view!!.findViewById<View>(R.id.notificationsRecyclerViewLayout)!!.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false

                doAsync {
                    UtilsClass.showErrorDialog(it, activity as AppCompatActivity, view?.findViewById<View>(R.id.notificationsRecyclerViewLayout)?.findViewById<ProgressConstraintLayout>(R.id.prl_emptyState), dataForList.size)
                }
            }
        }
    }

    /**
     * Fuel runs the request with a callback, and the deferred lets callers chain success and fail
     * like the list fetch does.
     */
    private fun onDeleteNotificationPromise(notificationId: Int): Promise<Any, Response> {
        val deferred  = deferred<Any, Response>()
        val urlString = "https://app.kids-center.example/api/notifications/$notificationId"

        // Delete notification.
        val deleteParams = arrayListOf<Pair<String, Any?>>()
        // deleteParams is sent as the request parameters and is handed to the logs as well.
        urlString.httpDelete(deleteParams).header("token" to globalVariableClass.userToken).responseJson { _, response, result ->
            try {
                // Api validation.
                val (_, error) = result

                // The result is destructured into value and error. A null error counts as success,
                // and the body is ignored.
                if(error == null){
                    deferred.resolve("")

                    // A successful call is logged directly, while the error paths log inside
                    // doAsync.
                    UtilsClass.writeLogs(activity, urlString, "NotificationFragment", response)
                }
                else {
                    // Rejects with the failed response, which becomes the value passed to
                    // showErrorDialog in onDeleteNotification.
                    deferred.reject(error.response)

                    doAsync {
                        UtilsClass.writeLogs(activity, urlString, "NotificationFragment", response, true, deleteParams)
                    }
                }
            }
            catch (e:Exception){
                doAsync {
                    UtilsClass.writeLogs(activity, urlString, "NotificationFragment", response, false, deleteParams, e)
                }
            }
        }
        // Returned at once, before the response arrives. The callback resolves or rejects it
        // later.
        return deferred.promise
    }

    /**
     * Leaves the list and isLoadingMore as they are. The list is cleared when the page-1 result
     * comes back.
     */
    fun clearValues(){
        pageNumber  = 1
        loadMore    = true
    }
}
