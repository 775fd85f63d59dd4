/*
 * Drives HomeScreen through the drawer to the children grid, opens a child and then one of its
 * parents, and checks each screen against the seeded data. The steps must run in this order
 * because each one reuses views from the step before. The grid's refresh layout, the child's
 * refresh layout and the parent container stay referenced after navigation, so later asserts check
 * the views kept on the back stack. Requests answer on their own threads, so every step waits with
 * settle before asserting. pull starts a refresh the way a swipe does, and the last step swaps
 * Fuel's client for a fixed answer.
 */
package com.valnovia.app4daycareparentapp

import Adapters.ChildrenAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.kittinunf.fuel.core.Client
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** My children grid -> child details (refreshed from the server) -> parent details. */
@RunWith(RobolectricTestRunner::class)
class MyChildrenTest {

    /** The value column of the rows a details list shows. */
    private fun values(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.value).text.toString() }

    @Test
    fun childrenGridOpensChildDetailsThatRefreshAndParentDetails() {
        val home = openHome()
        home.onNavigationItemSelected(home.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_my_children))
        // Selecting the drawer item only posts the navigation; settle runs the main looper until
        // the children screen is the primary fragment.
        settle { home.current()!! is MyChildrenFragment }
        val grid = home.current()!!.requireView().findViewById<RecyclerView>(R.id.rv_recyclerView)
        // Waits for both the adapter count and the attached children, because
        // findViewHolderForAdapterPosition below needs the first card laid out and not merely
        // loaded.
        settle { grid.adapter?.itemCount == 3 && grid.childCount == 3 }
        val card = grid.findViewHolderForAdapterPosition(0) as ChildrenAdapter.ChildrenHolder
        assertEquals("Adam Miller", card.childName.text.toString())

        // A child opened while the grid refreshes: the refresh ends in the grid kept for the way back.
        val gridRefresh = home.current()!!.requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
        // The refresh is started and a card is tapped before its answer comes, so the answer
        // arrives after the grid has left the screen and must still stop the kept grid's spinner.
        pull(gridRefresh)
        card.mainView.performClick()
        settle { home.current()!! is ChildDetailsFragment && !gridRefresh.isRefreshing }
        assertFalse(gridRefresh.isRefreshing)
        val child = home.current()!!
        assertTrue(child is ChildDetailsFragment)
        val view = child.requireView()
        val parents = view.findViewById<LinearLayout>(R.id.parentContainer)
        assertEquals("Adam Miller", view.findViewById<TextView>(R.id.childName).text.toString())
        // Only the ending is compared, so whatever label the layout puts before the colon does not
        // matter.
        assertTrue(view.findViewById<TextView>(R.id.childClass).text.endsWith(": Butterflies"))
        assertEquals(listOf("male", "5 years", "2021-03-14"), values(view.findViewById(R.id.childRecyclerView)).take(3))
        assertEquals(2, parents.childCount)

        // Pull to refresh reloads the child from the server, without doubling the parents.
        view.findViewById<TextView>(R.id.childName).text = ""
        val refresh = view.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
        pull(refresh)
        settle { !refresh.isRefreshing }
        assertEquals("Adam Miller", view.findViewById<TextView>(R.id.childName).text.toString())
        assertFalse(refresh.isRefreshing)
        // Still two parents after a reload: the container has to be emptied before the reloaded
        // parents are added, or it would hold four.
        assertEquals(2, parents.childCount)
        // The details rows may be refilled a little after the spinner stops, so they are awaited
        // on their own.
        settle { values(view.findViewById(R.id.childRecyclerView)).isNotEmpty() }
        assertEquals(listOf("male", "5 years", "2021-03-14"), values(view.findViewById(R.id.childRecyclerView)).take(3))

        // A parent opened while the child refreshes: the refresh ends in the child view kept for the way back.
        pull(refresh)
        // The child's refresh started just above is still in flight when the first parent row is
        // tapped.
        parents.getChildAt(0).performClick()
        settle { home.current()!! is ParentDetailsFragment }
        val parent = home.current()!!
        assertTrue(parent is ParentDetailsFragment)
        assertEquals("Sarah Miller", parent.requireView().findViewById<TextView>(R.id.parentDetailsName).text.toString())
        assertEquals(listOf("female", "1990-05-02", "Canadian"), values(parent.requireView().findViewById(R.id.parentDetailsRecyclerView)).take(3))
        // The child's refresh ends while the parent screen shows, and the kept container must
        // still hold exactly two parents.
        settle { !refresh.isRefreshing }
        assertEquals(2, parents.childCount)

        // A refreshed child without a parents list shows no parents.
        home.onBackPressed()
        // The current client is saved so the finally block can put it back for later tests that
        // share FuelManager.instance.
        val client = FuelManager.instance.client
        FuelManager.instance.client = object : Client {
            // Every request now gets a child record with only an id and name attributes, with no
            // parents list at all.
            override fun executeRequest(request: Request) = serverAnswer(200, """{"id":1,"attributes":{"first_name":"Adam","last_name":"Miller"}}""")
        }
        try {
            pull(refresh)
            settle { !refresh.isRefreshing }
        } finally {
            FuelManager.instance.client = client
        }
        assertFalse(refresh.isRefreshing)
        // Zero rows: a missing parents list empties the container instead of leaving the two
        // parents from before.
        assertEquals(0, parents.childCount)
    }

    /** Pull to refresh, as the user's swipe starts it. */
    private fun pull(refresh: SwipeRefreshLayout) {
        // The spinner is set first, as the swipe does, and then the listener is read through
        // reflection from the layout's private mListener field and called.
        refresh.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }
}
