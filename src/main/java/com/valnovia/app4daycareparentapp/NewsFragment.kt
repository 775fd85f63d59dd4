/*
 * Lists the day care's posts in a RecyclerView, loading them a page at a time with the user token.
 * onViewCreated sets up pull-to-refresh, which goes back to page 1 and replaces the list. It also
 * adds an end-of-list scroll listener, which asks for the next page and appends it, and then loads
 * page 1. getNewsList fills the shared dataForList: it builds a new adapter on a fresh load and
 * only notifies the existing one when appending. Paging stops once meta.current_page equals
 * meta.last_page. An empty result shows the empty state, and errors hide both spinners.
 */
package com.valnovia.app4daycareparentapp

import Adapters.NewsAdapter
import CustomComponent.CustomRecyclerView
import Utils.UtilsClass
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.vlonjatg.progressactivity.ProgressConstraintLayout
import com.wang.avi.AVLoadingIndicatorView
import org.jetbrains.anko.doAsync
import org.json.JSONObject

/**
 * The day care's posts, a title and a date a row, paged and refreshed as NotificationFragment
 * does.
 */
class NewsFragment : Fragment() {

    private lateinit var globalVariableClass: GlobalVariableClass
    /**
     * Guards the setup so that a second onViewCreated with the cached view adds no second listener
     * and starts no second load.
     */
    private var viewCreated = false
    private var viewFragment: View? = null
    /**
     * The 1-based page the next request asks for. It is raised before each load-more request and
     * reset to 1 by refresh.
     */
    private var pageNumber = 1
    /**
     * Cleared when the server reports the last page, which stops the scroll listener; refresh sets
     * it again.
     */
    private var loadMore = true
    private var layout: LinearLayoutManager? = null
    /**
     * Rebuilt around dataForList on each fresh load; appended pages only call notifyDataSetChanged
     * on it.
     */
    private var newsAdapter: NewsAdapter? = null
    /**
     * The adapter holds this same list, so what is added here shows in the list after a notify.
     */
    private var dataForList = ArrayList<JSONObject>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is inflated once and reused when the fragment comes back from the back stack.
        if (viewFragment == null)
            viewFragment = inflater.inflate(R.layout.news_fragment, container, false)
        return viewFragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (!viewCreated) {
            viewCreated = true
            super.onViewCreated(view, savedInstanceState)
            setHasOptionsMenu(false)
            globalVariableClass = activity?.application as GlobalVariableClass

            val listLayout = view.findViewById<View>(R.id.newsRecyclerViewLayout)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                // Context.getColor(int) needs API 23, so older devices get a fixed color instead.
                listLayout.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setColorSchemeColors(activity!!.getColor(R.color.colorPrimary))
            else
                listLayout.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setColorSchemeColors(Color.parseColor("#5C77C5"))
            listLayout.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setOnRefreshListener {
                // Refresh restarts paging: page 1 with loadMoreData false, which clears the old
                // rows before adding the new ones.
                pageNumber = 1
                loadMore = true
                getNewsList()
            }

            // Kept in a field so the scroll listener can read its counts and each fresh load can
            // reattach it.
            layout = LinearLayoutManager(activity)
            listLayout.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // The next page is asked for once the last row is on screen.
                    if (dy > 0 && loadMore && layout?.childCount!! + layout?.findFirstVisibleItemPosition()!! >= layout?.itemCount!!) {
                        // Example: with 10 rows loaded and 6 visible from position 4, 6 + 4 >= 10,
                        // so page 2 is requested and appended.
                        pageNumber++
                        getNewsList(true)
                    }
                }
            })

            // Only the first load shows this spinner; refresh relies on the swipe indicator, and
            // load-more pages show neither.
            view.findViewById<AVLoadingIndicatorView>(R.id.pb_newsIndicator)?.show()
            getNewsList()
        }
    }

    private fun getNewsList(loadMoreData: Boolean = false) {
        // pageNumber is read when the URL is built, so it must already hold the page wanted.
        UtilsClass().doPromise(activity!!, mapOf("token" to globalVariableClass.userToken), "NewsFragment",
            "https://app.parentportal.example/api/posts?page=$pageNumber").success {
            try {
                val json = it as JSONObject
                // Both sides are null when meta is missing and 0 when a key is missing; either way
                // they compare equal, so paging stops.
                if (json.optJSONObject("meta")?.optInt("current_page", 0) == json.optJSONObject("meta")?.optInt("last_page", 0))
                    loadMore = false
                // A fresh load replaces the rows and an appended page keeps them.
                if (!loadMoreData)
                    dataForList.clear()
                // getJSONArray throws when "data" is absent or not an array, which lands in the
                // catch below.
                for (i in 0 until json.getJSONArray("data").length())
                    dataForList.add(json.getJSONArray("data").getJSONObject(i))
                activity?.runOnUiThread {
                    val listLayout = view?.findViewById<View>(R.id.newsRecyclerViewLayout)
                    // Content is shown first; the empty state replaces it further down if no rows
                    // came back.
                    listLayout?.findViewById<ProgressConstraintLayout>(R.id.prl_emptyState)?.showContent()
                    if (loadMoreData)
                        newsAdapter?.notifyDataSetChanged()
                    else {
                        listLayout?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.apply {
                            // The layout animation and the manager are set only on a fresh load,
                            // so appended pages don't replay the animation.
                            scheduleLayoutAnimation()
                            layoutManager = layout
                        }
                        newsAdapter = NewsAdapter(dataForList, activity)
                        listLayout?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.adapter = newsAdapter
                    }
                    view?.findViewById<AVLoadingIndicatorView>(R.id.pb_newsIndicator)?.hide()
                    listLayout?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
                    // Checked after the list is set up, so the empty state covers the finished
                    // list.
                    if (dataForList.size == 0)
                        listLayout?.findViewById<ProgressConstraintLayout>(R.id.prl_emptyState)?.showEmpty(R.drawable.no_notification, getString(R.string.noNewsTitle), getString(R.string.noNewsDescription))
                }
            } catch (e: Exception) {
                activity?.runOnUiThread {
                    view?.findViewById<View>(R.id.newsRecyclerViewLayout)?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
                    view?.findViewById<AVLoadingIndicatorView>(R.id.pb_newsIndicator)?.hide()
                }
                // Parse errors only reach the log; no dialog is shown for them.
                UtilsClass.writeLogs(activity, "", "NewsFragment", null, false, null, e)
            }
        }
        .fail {
            // Request failures, unlike the parse errors above, go to the error dialog, together
            // with the empty-state view and the current number of rows.
            activity?.runOnUiThread {
                view?.findViewById<AVLoadingIndicatorView>(R.id.pb_newsIndicator)?.hide()
                view?.findViewById<View>(R.id.newsRecyclerViewLayout)?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
                doAsync {
                    UtilsClass.showErrorDialog(it, activity as AppCompatActivity, view?.findViewById<View>(R.id.newsRecyclerViewLayout)?.findViewById<ProgressConstraintLayout>(R.id.prl_emptyState), dataForList.size)
                }
            }
        }
    }
}
