/*
 * Loads the conversations page by page into dataForList, which ConversationsAdapter shows. The
 * first load and a pull to refresh ask for page 1 and replace the rows. Scrolling to the end
 * raises pageNumber and appends rows, until the server reports its last page and loadMore turns
 * false. Promise callbacks touch views only through runOnUiThread. A failed request hides the
 * indicators and passes the response, the empty-state layout and the row count to showErrorDialog.
 */
package com.valnovia.app4daycareparentapp

import Adapters.ConversationsAdapter
import CustomComponent.CustomRecyclerView
import Models.ConversationModels
import Utils.UtilsClass
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.vlonjatg.progressactivity.ProgressConstraintLayout
import com.wang.avi.AVLoadingIndicatorView
import org.jetbrains.anko.doAsync
import org.json.JSONObject

/**
 * The parent's conversations with the administration, paged as NotificationFragment pages its
 * list. The toolbar action opens a new message.
 */
class ContactAdministrationFragment : Fragment() {

    /**
     * The application object, source of the user token, which is also handed to the adapter.
     */
    private lateinit var globalVariableClass: GlobalVariableClass
    private var viewCreated = false
    private var viewFragment: View? = null
    /**
     * The page of the next request: 1 at the start and after a refresh, and raised before each
     * load-more request.
     */
    private var pageNumber = 1
    /**
     * Gates the scroll listener. It turns false once the last page arrives and true again after a
     * refresh.
     */
    private var loadMore = true
    /**
     * Shared by the scroll listener, which reads its counts, and by the list, which gets it on
     * each full load.
     */
    private var layout: LinearLayoutManager? = null
    /**
     * Rebuilt on each full load and only notified when a page is appended.
     */
    private var conversationsAdapter: ConversationsAdapter? = null
    /**
     * The adapter is given this same list, so appending to it and notifying shows the new rows.
     */
    private var dataForList = ArrayList<ConversationModels>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is inflated once and reused when the fragment comes back from the back stack.
        if (viewFragment == null)
            viewFragment = inflater.inflate(R.layout.contact_administration_fragment, container, false)
        return viewFragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The setup runs once per fragment instance, so the listeners and loaded rows survive a
        // return from the back stack.
        if (!viewCreated) {
            viewCreated = true
            super.onViewCreated(view, savedInstanceState)
            setHasOptionsMenu(true)
            globalVariableClass = activity?.application as GlobalVariableClass

            val listLayout = view.findViewById<View>(R.id.conversationsRecyclerViewLayout)
            // Context.getColor needs API 23, so older devices get a fixed colour literal instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                listLayout.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setColorSchemeColors(activity!!.getColor(R.color.colorPrimary))
            else
                listLayout.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setColorSchemeColors(Color.parseColor("#5C77C5"))
            listLayout.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setOnRefreshListener {
                // A refresh starts over at page 1 with paging enabled, and the full load clears
                // the rows and builds a new adapter.
                pageNumber = 1
                loadMore = true
                getConversationsList()
            }

            layout = LinearLayoutManager(activity)
            listLayout.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // The next page is asked for once the last row is on screen.
                    if (dy > 0 && loadMore && layout?.childCount!! + layout?.findFirstVisibleItemPosition()!! >= layout?.itemCount!!) {
                        // Only downward scrolls count. With 8 rows on screen starting at position
                        // 12 of 20, 8 + 12 >= 20 triggers a request for the following page.
                        pageNumber++
                        getConversationsList(true)
                    }
                }
            })

            // The spinner is for the first load only, and a refresh shows the swipe indicator
            // instead.
            view.findViewById<AVLoadingIndicatorView>(R.id.pb_conversationsIndicator)?.show()
            getConversationsList()
        }
    }

    /**
     * Called because onViewCreated set setHasOptionsMenu(true).
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.toolbar_menu_header_contact_administration, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.newMessageItem) {
            activity?.findNavController(R.id.fl_mainFragmentView)?.navigate(R.id.nav_to_new_message_fragment)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * With loadMoreData the page's rows are appended and the current adapter is notified. Without
     * it the rows are replaced, and a new adapter, layout manager and layout animation are set.
     */
    private fun getConversationsList(loadMoreData: Boolean = false) {
        UtilsClass().doPromise(activity!!, mapOf("token" to globalVariableClass.userToken), "ContactAdministrationFragment",
            "https://app.parentportal.example/api/parents/messages?page=$pageNumber").success {
            try {
                val json = it as JSONObject
                // Paging ends when the current page is the last one.
                val isLastPage = json.optJSONObject("meta")?.optInt("current_page", 0) == json.optJSONObject("meta")?.optInt("last_page", 0)
                // Without "meta" both sides fall back to 0, so the page counts as the last one and
                // paging stops.
                if (isLastPage) {
                    loadMore = false
                    // An existing adapter hears of the last page through showLoading, while a new
                    // one gets isLastPage in its constructor below.
                    conversationsAdapter?.showLoading()
                }
                if (!loadMoreData)
                    dataForList.clear()
                // A missing "data" array throws and lands in the catch. A row without attributes
                // gets null texts and 0 new replies, and a row without an id gets 0.
                for (i in 0 until json.getJSONArray("data").length()) {
                    val attributes = json.getJSONArray("data").getJSONObject(i).optJSONObject("attributes")
                    dataForList.add(ConversationModels(
                        json.getJSONArray("data").getJSONObject(i).optInt("id", 0),
                        attributes?.optString("subject", ""),
                        attributes?.optString("created_at", ""),
                        attributes?.optString("body", ""),
                        attributes?.optString("image", ""),
                        attributes?.optInt("new_replies", 0) ?: 0))
                }
                activity?.runOnUiThread {
                    val listLayout = view?.findViewById<View>(R.id.conversationsRecyclerViewLayout)
                    // Content is shown first, and the empty state below replaces it when no rows
                    // remain.
                    listLayout?.findViewById<ProgressConstraintLayout>(R.id.prl_emptyState)?.showContent()
                    if (loadMoreData)
                        conversationsAdapter?.notifyDataSetChanged()
                    else {
                        listLayout?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.apply {
                            scheduleLayoutAnimation()
                            layoutManager = layout
                        }
                        conversationsAdapter = ConversationsAdapter(dataForList, globalVariableClass, activity, isLastPage)
                        listLayout?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.adapter = conversationsAdapter
                    }
                    view?.findViewById<AVLoadingIndicatorView>(R.id.pb_conversationsIndicator)?.hide()
                    listLayout?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
                    if (dataForList.size == 0)
                        listLayout?.findViewById<ProgressConstraintLayout>(R.id.prl_emptyState)?.showEmpty(R.drawable.no_notification, getString(R.string.noMessagesTitle), getString(R.string.noMessagesDescription))
                }
            } catch (e: Exception) {
                // A malformed body stops both indicators and is logged with the exception, with no
                // url or response.
                activity?.runOnUiThread {
                    view?.findViewById<View>(R.id.conversationsRecyclerViewLayout)?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
                    view?.findViewById<AVLoadingIndicatorView>(R.id.pb_conversationsIndicator)?.hide()
                }
                UtilsClass.writeLogs(activity, "", "ContactAdministrationFragment", null, false, null, e)
            }
        }
        .fail {
            // it is the rejection value, the failed response, and the error dialog is called from
            // a background task.
            activity?.runOnUiThread {
                view?.findViewById<AVLoadingIndicatorView>(R.id.pb_conversationsIndicator)?.hide()
                conversationsAdapter?.showLoading()
                view?.findViewById<View>(R.id.conversationsRecyclerViewLayout)?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
                doAsync {
                    UtilsClass.showErrorDialog(it, activity as AppCompatActivity, view?.findViewById<View>(R.id.conversationsRecyclerViewLayout)?.findViewById<ProgressConstraintLayout>(R.id.prl_emptyState), dataForList.size)
                }
            }
        }
    }
}
