/*
 * Shows invoices fetched from the server as a paged list, with pull-to-refresh, a date-range
 * filter and a payment-status filter. onViewCreated does the one-time setup and starts the first
 * load. getInvoicesList fetches page pageNumber with both filter terms appended to its query. It
 * parses the JSON into InvoicesModels and, on the UI thread, either replaces dataForList or
 * appends to it. The scroll listener, the menu, the refresh gesture and the status dialog all
 * share pageNumber, loadMore, isLoadingMore and the two filter strings, and each resets paging
 * before it calls getInvoicesList.
 */
package com.valnovia.app4daycareparentapp

import Adapters.InvoicesAdapter

import CustomComponent.CustomRecyclerView

import Models.InvoicesModels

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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.vlonjatg.progressactivity.ProgressConstraintLayout
import com.wang.avi.AVLoadingIndicatorView

import org.json.JSONArray
import org.json.JSONObject
import org.jetbrains.anko.doAsync

class InvoicesFragment : Fragment() {
    /**
     * Kept after the first inflation, so each later onCreateView returns this same View instead of
     * building a new one.
     */
    private var viewFragment: View? = null
    var invoicesAdapter: InvoicesAdapter? = null
    var layout: LinearLayoutManager? = null
    /**
     * Set in onViewCreated from the activity's application object. Its userToken is sent with
     * every request, so no request may run before setup.
     */
    private lateinit var globalVariableClass: GlobalVariableClass

    /**
     * Makes the setup in onViewCreated run only once per fragment instance, because the reused
     * View already carries its listeners and content.
     */
    private var viewCreated = false
    /**
     * The page that the next request asks for. It starts at 1, and each filter change or refresh
     * puts it back to 1.
     */
    var pageNumber = 1
    /**
     * Turns false once the server reports the last page, which stops the scroll listener from
     * asking for more pages.
     */
    var loadMore = true
    // True while a further page is being fetched, so scrolling asks for no other page meanwhile.
    private var isLoadingMore = false
    /**
     * Holds every row fetched so far, across pages. A first-page load rebuilds the adapter with
     * this list, and a further page only notifies it.
     */
    var dataForList = ArrayList<InvoicesModels>()
    /**
     * Query fragment holding the date range, in the form "&from_date=a&to_date=b". While it is
     * empty it adds nothing to the URL.
     */
    private var searchDateTerm = ""
    /**
     * Query fragment holding the payment status, in the form "&payment_status=id". It is kept when
     * the date range changes, so the two filters combine.
     */
    var searchTypeTerm = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates only on the first call. Later calls hand back the cached view together with its
        // current list.
        if (viewFragment == null) {
            viewFragment = inflater.inflate(R.layout.invoices_fragment_layout, container, false)
        }
        return viewFragment
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        // Without this guard, every call would add another scroll listener and start another
        // first-page load on the reused view.
        if (!viewCreated) {
            viewCreated = true
            super.onViewCreated(view, savedInstanceState)
            setHasOptionsMenu(true)
            globalVariableClass = (activity?.application as GlobalVariableClass)

            // On API level M and above the color comes from the colorPrimary resource, while older
            // versions get a fixed parsed color for the refresh spinner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requireView().findViewById<View>(R.id.invoicesRecyclerViewLayout)
                    .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setColorSchemeColors(
                        requireActivity().getColor(R.color.colorPrimary)
                    )
            } else {
                requireView().findViewById<View>(R.id.invoicesRecyclerViewLayout)
                    .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setColorSchemeColors(
                        Color.parseColor("#5C77C5")
                    )
            }

            // A pull-to-refresh drops both filters and resets paging before it reloads page 1.
            requireView().findViewById<View>(R.id.invoicesRecyclerViewLayout)
                .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.setOnRefreshListener {
                    clearValues()
                    getInvoicesList()
                }

            // Created before the scroll listener can fire. The listener and the first successful
            // load both use this same manager.
            layout = LinearLayoutManager(activity)

            // Request the next page once the last item is reached.
            requireView().findViewById<View>(R.id.invoicesRecyclerViewLayout)
                .findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.addOnScrollListener(
                    object :
                        RecyclerView.OnScrollListener() {
                        override fun onScrolled(
                            recyclerView: RecyclerView,
                            dx: Int,
                            dy: Int
                        ) {
                            // Only downward scrolls count, so scrolling up or a layout pass with
                            // dy of 0 never starts a load.
                            if (dy > 0) {
                                // The visible child count plus the first visible position reaches
                                // itemCount when the last row is on screen. For example, with 4
                                // children from position 6 in 10 items, 4 + 6 = 10 >= 10, so page
                                // 2 is requested.
                                if ((layout!!.childCount + layout!!.findFirstVisibleItemPosition()) >= layout!!.itemCount && loadMore && !isLoadingMore) {
                                    isLoadingMore = true
                                    pageNumber += 1
                                    getInvoicesList(true)
                                }
                            }
                        }
                    }
                )


            requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_invoicesIndicator)?.visibility = View.VISIBLE

            // When arguments mark the fragment as opened from a notification, the invoice named by
            // invoiceId is downloaded first. An invoiceId that is missing becomes 0.
            val bundle = this.arguments
            if (bundle != null) {
                if (bundle.getBoolean("isNotification", false)) {
                    UtilsClass().downloadInvoice(
                        activity,
                        globalVariableClass,
                        bundle.getInt("invoiceId", 0),
                        "InvoicesFragment",
                        {
                            // After the download succeeds, the list is loaded as on a normal open.
                            getInvoicesList()
                        },
                        { err ->
                            activity?.runOnUiThread {
                                // On this failure the indicator is hidden and the error is logged,
                                // and no list load follows.
                                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_invoicesIndicator)?.visibility =
                                    View.GONE

                            }
                            UtilsClass.writeLogs(
                                activity,
                                "",
                                "InvoicesFragment",
                                null,
                                false,
                                null,
                                err
                            )
                        },
                        { error ->
                            activity?.runOnUiThread {
                                // Resets every loading indicator before the error dialog is shown.
                                // The current list size is passed along with the empty-state view.
                                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_invoicesIndicator)?.visibility =
                                    View.GONE
                                invoicesAdapter?.showLoading(false)
                                requireView().findViewById<View>(R.id.invoicesRecyclerViewLayout)
                                    ?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing =
                                    false
                                doAsync {
                                    UtilsClass.showErrorDialog(
                                        error, (activity as AppCompatActivity),
                                        requireView().findViewById<View>(R.id.invoicesRecyclerViewLayout)
                                            ?.findViewById<ProgressConstraintLayout>(R.id.prl_emptyState),
                                        dataForList.size
                                    )
                                }
                            }
                        })
                } else {
                    // No notification flag, so the list loads right away.
                    getInvoicesList()
                }
            } else {
                getInvoicesList()

            }
        }
    }

    /**
     * Adds the calendar and status menu items, which works because setHasOptionsMenu(true) was
     * called during setup.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.toolbar_menu_header_invoices, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.invoiceCalenderMenuItem -> {
                // The chosen range becomes the date term. Page 1 is then fetched as a fresh,
                // non-appending load, so the earlier rows are replaced.
                UtilsClass(
                    requireActivity()
                ).showDateDialog { startDate, endDate ->
                    pageNumber = 1
                    loadMore = true
                    searchDateTerm = "&from_date=$startDate&to_date=$endDate"
                    requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_invoicesIndicator)?.visibility =
                        View.VISIBLE
                    getInvoicesList()
                }
                true
            }
            // Fetches the status options first. The list reloads only after the user picks one in
            // that dialog.
            R.id.invoiceTypeMenuItem -> {
                getInvoicesTypeList()
                true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * With loadMoreData false the result replaces dataForList and rebuilds the adapter. With true
     * it appends the page to the existing list.
     */
    private fun getInvoicesList(loadMoreData: Boolean = false) {
        // The URL is the page number followed by the date term and then the type term, for example
        // page=2&from_date=a&to_date=b&payment_status=3.
        val params = mapOf("token" to (globalVariableClass.userToken))
        UtilsClass().doPromise(
            requireActivity(),
            params,
            "InvoicesFragment",
            "https://app.parentportal.example/api/parents/invoices?page=" + "$pageNumber$searchDateTerm$searchTypeTerm"
        ).success { queryResult ->
            isLoadingMore = false
            try {
                // The cast and the !! on "meta" throw if the response has a different shape. Those
                // exceptions land in the catch below, which logs them.
                val responseData = queryResult as JSONObject
                var isLastPage = false
                // The page is the last one when current_page equals last_page, for example 3 and
                // 3. Both sides also read 0 when meta lacks both keys.
                if (responseData.optJSONObject("meta")!!
                        .optInt("current_page", 0) == (responseData.optJSONObject("meta")!!
                        .optInt("last_page", 0))
                ) {
                    loadMore = false
                    invoicesAdapter?.showLoading(false)
                    isLastPage = true
                }
                // Rows are built here off the UI thread and are only merged into dataForList
                // inside runOnUiThread.
                val pageItems = ArrayList<InvoicesModels>()
                for (i in 0 until responseData.getJSONArray("data").length()) {
                    val item =
                        responseData.getJSONArray("data").getJSONObject(i)
                    // Paid and total amounts each get the currency's iso code appended after a
                    // space, for example "120.00" and "EUR" give "120.00 EUR".
                    val dataModels =
                        InvoicesModels(
                            item.optInt("id", 0),
                            item.optJSONObject("attributes")
                                ?.optString("invoice_number", ""),
                            item.optJSONObject("attributes")?.optString("due_date", ""),
                            "${item.optJSONObject("attributes")?.optString(
                                "paid_amount",
                                ""
                            )} ${item.optJSONObject(
                                "relationships"
                            )?.optJSONObject("currency")?.optJSONObject("attributes")?.optString("iso","")}",
                            "${item.optJSONObject("attributes")?.optString("total", "")} ${item.optJSONObject(
                                "relationships"
                            )?.optJSONObject("currency")?.optJSONObject("attributes")?.optString("iso","")}",
                            item.optJSONObject("relationships")
                                ?.optJSONObject("status")?.optJSONObject("attributes")
                                ?.optString("title", ""),
                            item.optJSONObject("attributes")?.optString("link", "")
                        )
                    pageItems.add(dataModels)
                }

                activity?.runOnUiThread {
                    // The list is changed here, on the UI thread that the adapter reads it on. It
                    // is cleared only after a successful response, so the old rows stay visible
                    // while the request runs.
                    if (!loadMoreData) {
                        dataForList.clear()
                    }
                    dataForList.addAll(pageItems)
                    requireView().findViewById<View>(R.id.invoicesRecyclerViewLayout)
                        ?.findViewById<ProgressConstraintLayout>(R.id.prl_emptyState)?.showContent()
                    // A further page only notifies the existing adapter. A first page gets a
                    // layout animation, the layout manager and a fresh adapter that is told
                    // whether this page is the last.
                    if (loadMoreData) {
                        invoicesAdapter?.notifyDataSetChanged()
                    } else {
                        requireView().findViewById<View>(R.id.invoicesRecyclerViewLayout)
                            ?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.scheduleLayoutAnimation()
                        requireView().findViewById<View>(R.id.invoicesRecyclerViewLayout)
                            ?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.layoutManager =
                            layout
                        invoicesAdapter = InvoicesAdapter(
                            dataForList,
                            requireActivity(), isLastPage
                        )

                        requireView().findViewById<View>(R.id.invoicesRecyclerViewLayout)
                            ?.findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.adapter =
                            invoicesAdapter
                    }
                    requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_invoicesIndicator)?.visibility =
                        View.GONE
                    requireView().findViewById<View>(R.id.invoicesRecyclerViewLayout)
                        ?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing =
                        false

                    // Checked after the merge, so the empty state appears only when no page has
                    // produced any rows.
                    if (dataForList.size == 0) {
                        requireView().findViewById<View>(R.id.invoicesRecyclerViewLayout)
                            ?.findViewById<ProgressConstraintLayout>(R.id.prl_emptyState)?.showEmpty(
                                R.drawable.no_invoices,
                                getString(
                                    R.string.noInvoicesTitle
                                ),
                                getString(
                                    R.string.noInvoicesDescription
                                )
                            )
                    }
                }
            } catch (e: Exception) {
                // The page that failed is asked for again on the next scroll.
                if (loadMoreData) pageNumber -= 1
                // isLoadingMore was already cleared at the top of the success handler, so the next
                // scroll can try again.
                activity?.runOnUiThread {
                    requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_invoicesIndicator)?.visibility =
                        View.GONE

                }
                UtilsClass.writeLogs(
                    activity, "", "InvoicesFragment",
                    null,
                    false,
                    null,
                    e
                )
            }
        }.fail { error ->
            isLoadingMore = false
            // The page counter goes back so the failed page is asked for again. Without this step,
            // a later scroll would skip a page.
            if (loadMoreData) pageNumber -= 1
            activity?.runOnUiThread {
                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_invoicesIndicator)?.visibility =
                    View.GONE
                invoicesAdapter?.showLoading(false)
                requireView().findViewById<View>(R.id.invoicesRecyclerViewLayout)
                    ?.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing =
                    false
                // The dialog call runs on a background thread and receives the current list size
                // along with the empty-state view.
                doAsync {
                    UtilsClass.showErrorDialog(
                        error, (activity as AppCompatActivity),
                        requireView().findViewById<View>(R.id.invoicesRecyclerViewLayout)
                            ?.findViewById<ProgressConstraintLayout>(R.id.prl_emptyState),
                        dataForList.size
                    )
                }
            }
        }
    }

    /**
     * dataForList is not cleared here. The old rows stay until the next successful first-page
     * response replaces them.
     */
    private fun clearValues() {
        pageNumber = 1
        loadMore = true
        searchDateTerm = ""
        searchTypeTerm = ""
    }

    /**
     * Loads the payment-status options and shows them as a pick list. The choice becomes
     * searchTypeTerm.
     */
    private fun getInvoicesTypeList() {
        requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_invoicesIndicator).visibility =
            View.VISIBLE
        val params = mapOf("token" to (globalVariableClass.userToken))
        UtilsClass().doPromise(
            requireActivity(),
            params,
            "InvoicesFragment",
            "https://app.parentportal.example/api/options?type=payment_status",
            responseType = "array"
        ).success { queryResult ->
            val responseName = ArrayList<String>()
            // Names and ids are filled in the same loop, so the same index in both lists refers to
            // one option.
            val responseId = ArrayList<Int>()

            // This request asks for an array response, unlike the invoice list, which is read as
            // an object.
            val responseData = queryResult as JSONArray
            for (i in 0 until responseData.length()) {
                val item = responseData.getJSONObject(i)
                responseName.add(
                    item.optJSONObject("attributes")?.optString("title")!!
                )
                responseId.add(
                    item.optInt("id")
                )
            }

            activity?.runOnUiThread {
                val dialog =
                    MaterialDialog(requireContext()).cornerRadius(10F)
                dialog.title(R.string.status)
                // The picked index selects the id from responseId. The date term stays, and paging
                // restarts at page 1 with a replacing load.
                dialog.listItems(items = responseName) { _, index, _ ->
                    pageNumber = 1
                    loadMore = true
                    searchTypeTerm = "&payment_status=${responseId[index]}"
                    requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_invoicesIndicator)?.visibility =
                        View.VISIBLE
                    getInvoicesList()
                }
                dialog.show()
                // Hidden right after the dialog opens, because the list request itself only starts
                // once an option is picked.
                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_invoicesIndicator).visibility =
                    View.GONE

            }
        }.fail { error ->
            // The user may have left the screen: then nothing is shown.
            activity?.runOnUiThread {
                view?.findViewById<AVLoadingIndicatorView>(R.id.pb_invoicesIndicator)?.visibility =
                    View.GONE
                doAsync {
                    UtilsClass.showErrorDialog(error, (activity as AppCompatActivity))
                }
            }
        }
    }

}
