/*
 * Tests the rules behind the home feed: the empty state for a date range with no activities, the
 * date dialog's validation and the values it passes on, paging and its load-more footer on the
 * feed and on invoices, and the child selector on the new-message form. Each test opens its own
 * HomeScreen through openHome, reaches a screen through the toolbar menu or the NavController, and
 * checks views and fragment state once settle's condition holds.
 */
package com.valnovia.app4daycareparentapp

import Utils.UtilsClass
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.list.checkItems
import com.google.android.material.navigation.NavigationView
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The rules the home feed, its filters and the child selector rest on. */
@RunWith(RobolectricTestRunner::class)
class HomeRulesTest {

    @Test
    fun aFeedWithNothingInItsDatesShowsTheEmptyState() {
        val home = openHome()
        val feed = home.current() as ActivitiesFragment
        // A range a year ahead matches no seeded activity, so the feed must fall back to its empty
        // state.
        val far = LocalDate.now().plusYears(1)
        home.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.calenderMenuItem, 0)
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        val fields = dialog.getCustomView().findViewById<LinearLayout>(R.id.searchByDateCustomLayout)
        pickDate(fields.getChildAt(0), far)
        pickDate(fields.getChildAt(1), far.plusDays(1))
        dialog.getCustomView().findViewById<Button>(R.id.submitButton).performClick()
        val state = feed.requireView().findViewById<View>(R.id.prl_emptyState)
        settle { home.getString(R.string.noActivitiesTitle) in texts(state) }
        assertTrue(texts(state).containsAll(listOf(home.getString(R.string.noActivitiesTitle), home.getString(R.string.noActivitiesDescription))))
        // assertNotEquals accepts both INVISIBLE and GONE, either of which hides the list behind
        // the empty state.
        assertNotEquals(View.VISIBLE, feed.requireView().findViewById<View>(R.id.srl_swipeRefreshLayout).visibility)
    }

    @Test
    fun dateFilterRejectsEndsNotAfterTheStartAndNeedsOneDate() {
        val home = openHome()
        // A fixed day makes the callback's strings predictable. The assertion on chosen shows they
        // arrive in year-month-day form, such as "2024-05-10".
        val day = LocalDate.of(2024, 5, 10)
        val chosen = mutableListOf<Pair<String, String>>()
        fun submit(start: LocalDate?, end: LocalDate?, clearStart: Boolean = false): MaterialDialog {
            ShadowToast.reset()
            // The dialog is built through UtilsClass directly, so its callback only records the
            // pair in chosen and starts no feed reload.
            UtilsClass(home).showDateDialog { from, to -> chosen.add(from to to) }
            val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
            val fields = dialog.getCustomView().findViewById<LinearLayout>(R.id.searchByDateCustomLayout)
            start?.let { pickDate(fields.getChildAt(0), it) }
            end?.let { pickDate(fields.getChildAt(1), it) }
            // Picking a start and then clearing it checks that the clear icon really empties the
            // field, not just that an untouched field starts empty.
            if (clearStart) fields.getChildAt(0).findViewById<View>(R.id.iv_clear).performClick()
            dialog.getCustomView().findViewById<Button>(R.id.submitButton).performClick()
            return dialog
        }
        // An end one day before the start and an end equal to it both fail, so the end must be
        // strictly later. The dialog stays open and shows the error toast.
        for (end in listOf(day.minusDays(1), day)) {
            assertTrue(submit(day, end).isShowing)
            assertEquals(home.getString(R.string.dateFilterError), ShadowToast.getTextOfLatestToast())
        }
        // One date is enough: the dialog closes and the missing side arrives as an empty string.
        // Only an end gives ("", "2024-05-10"); only a start gives ("2024-05-10", "").
        assertFalse(submit(null, day).isShowing)
        assertFalse(submit(day, null).isShowing)
        // submit resets toasts first, so this checks that the last valid submission showed no
        // toast.
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("" to "2024-05-10", "2024-05-10" to ""), chosen)
        for (clearStart in listOf(false, true)) {
            // With no date at all, or with a start picked and then cleared, the dialog stays open
            // and asks for at least one field.
            assertTrue(submit(if (clearStart) day else null, null, clearStart).isShowing)
            assertEquals(home.getString(R.string.atLeastOneFieldIsRequired), ShadowToast.getTextOfLatestToast())
        }
        // Still two entries, so the rejected submissions never reached the callback.
        assertEquals(2, chosen.size)
    }

    @Test
    fun theLastPageHidesTheLoadMoreFooterAndEndsPaging() {
        val home = openHome()
        val feed = home.current() as ActivitiesFragment
        val list = feed.requireView().findViewById<RecyclerView>(R.id.rv_recyclerView)
        // A lambda, so each call reads the adapter as it is at that moment; it returns 0 before an
        // adapter is set.
        val rows = { list.adapter?.itemCount ?: 0 }
        val footer = { list.scrollBy(0, 10000); list.findViewHolderForAdapterPosition(rows() - 1)!!.itemView.visibility }
        // Eleven rows are ten activities on the first page plus the footer row.
        settle { rows() == 11 }
        list.scrollBy(0, 10000)
        // Position 10 is the footer, shown while another page may still come.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(10)!!.itemView.visibility)
        settle { rows() == 13 }  // page 2 of 2
        assertEquals(View.GONE, footer())
        assertEquals(2, feed.pageNumber)

        // A filter whose result is one page builds the adapter without the footer.
        home.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.childMenuItem, 0)
        settle { ShadowDialog.getLatestDialog() is MaterialDialog }
        (ShadowDialog.getLatestDialog() as MaterialDialog).apply {
            // Checking the item at index 2 and confirming applies a child filter. The five rows
            // awaited below are four items plus the footer, which stays hidden, and pageNumber is
            // back to 1.
            checkItems(intArrayOf(2))
            getActionButton(WhichButton.POSITIVE).performClick()
        }
        settle { rows() == 5 }
        assertEquals(View.GONE, footer())
        assertEquals(1, feed.pageNumber)

        // The invoices' second page is their last.
        home.onNavigationItemSelected(home.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_invoices_fragment))
        settle { home.current()!! is InvoicesFragment }
        // Invoices use the same list id and the same paging as the feed: ten a page and twelve in
        // all, so eleven rows, then thirteen.
        val invoices = home.current()!!.requireView().findViewById<RecyclerView>(R.id.rv_recyclerView)
        settle { invoices.adapter?.itemCount == 11 }
        invoices.scrollBy(0, 10000)
        settle { invoices.adapter?.itemCount == 13 }
        invoices.scrollBy(0, 10000)
        // Position 12 is the footer after the second page, and it must be hidden because no third
        // page exists.
        assertEquals(View.GONE, invoices.findViewHolderForAdapterPosition(12)!!.itemView.visibility)
    }

    @Test
    fun childSelectorClearsAndResets() {
        val home = openHome()
        // Navigating through the NavController reaches contact administration without using the
        // drawer.
        home.findNavController(R.id.fl_mainFragmentView).navigate(R.id.nav_contact_administration)
        val menu = home.findViewById<Toolbar>(R.id.toolbar).menu
        // The new-message item only appears in the toolbar once that screen is shown, so its
        // presence is awaited before the click.
        settle { menu.findItem(R.id.newMessageItem) != null }
        menu.performIdentifierAction(R.id.newMessageItem, 0)
        settle { home.current()!! is NewMessageFragment }
        val form = home.current() as NewMessageFragment
        val field = form.field!!.getField()
        val label = field.findViewById<TextView>(R.id.tv_label)
        val clear = field.findViewById<ImageView>(R.id.iv_clear)
        // A lambda, because picking or clearing a child moves the arrow and its top margin must be
        // read afresh each time.
        val arrowTop = { (field.findViewById<View>(R.id.iv_rightImage).layoutParams as ConstraintLayout.LayoutParams).topMargin }
        // The label's size before any pick; a changed size marks the label as moved aside for a
        // value.
        val labelSize = label.textSize
        fun pickFirstChild() {
            label.performClick()
            settle { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.getCustomView()?.findViewById<RecyclerView>(R.id.rv_portals)?.childCount ?: 0 > 0 }
            val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
            // A tap on the ripple row reaches its content view.
            (dialog.getCustomView().findViewById<RecyclerView>(R.id.rv_portals).getChildAt(0) as ViewGroup).getChildAt(0).performClick()
            settle { !dialog.isShowing }
            // The first row must be the child whose id is 1. getValue gives the shown name and
            // getSelectedID gives the id.
            assertEquals("Adam Miller", form.field!!.getValue())
            assertEquals(1, form.field!!.getSelectedID())
            assertEquals(View.VISIBLE, clear.visibility)
            assertNotEquals(labelSize, label.textSize)
            // The arrow's top margin is 72 with a value and 8 when empty, as assertEmpty checks,
            // so it follows the label.
            assertEquals(72, arrowTop())
        }
        fun assertEmpty() {
            assertEquals("", form.field!!.getValue())
            assertEquals(0, form.field!!.getSelectedID())
            assertEquals(View.GONE, field.findViewById<View>(R.id.cl_valueContainer).visibility)
            assertEquals(View.GONE, clear.visibility)
            assertEquals(labelSize, label.textSize)
            assertEquals(8, arrowTop())
        }
        pickFirstChild()
        // The clear icon must reset everything: value, id, value container, clear icon, label size
        // and arrow margin.
        clear.performClick()
        assertEmpty()
        // With the child cleared, sending asks for the required fields.
        form.requireView().findViewById<Button>(R.id.sendMessageButton).performClick()
        assertEquals(home.getString(R.string.fillRequiredFields),
            (ShadowDialog.getLatestDialog() as MaterialDialog).view.findViewById<TextView>(R.id.md_text_message).text.toString())
        // Dismissed so that the next getLatestDialog finds the child dialog and not this message.
        ShadowDialog.getLatestDialog().dismiss()
        pickFirstChild()
        // resetField, called from code rather than through the icon, must leave the same empty
        // state.
        form.field!!.resetField()
        assertEmpty()
    }
}
