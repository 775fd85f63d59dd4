/*
 * Covers the invoices screen and InvoicesAdapter: paging, filtering by status and by date, opening
 * a row's PDF through a file provider, the status colours, and the download cache. Downloads are
 * stored under createMainFolders()/Files, named by the MD5 hex of the link plus ".pdf". A stored
 * file opens without a request, and a failed download must leave no file behind. views drains the
 * activity's started intents, so each call sees only what was started since the previous one.
 */
package com.valnovia.app4daycareparentapp

import Adapters.InvoicesAdapter
import Models.InvoicesModels
import Utils.UtilsClass
import Utils.UtilsClass.InvoicePdfDownloader
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Invoices, and the rules of InvoicesAdapter. */
@RunWith(RobolectricTestRunner::class)
class InvoicesTest {

    @Test
    fun invoicesPageFilterAndOpenThePdf() {
        val home = DrawerScreens.open(R.id.nav_invoices_fragment)
        val invoices = home.current() as InvoicesFragment
        val list = invoices.requireView().findViewById<RecyclerView>(R.id.rv_recyclerView)
        settle { list.adapter?.itemCount == 11 }
        // Twelve seeded invoices, ten a page: scrolling to the end brings the second page.
        list.scrollBy(0, 10000)
        // Scrolling on while that page loads asks for no further page.
        list.nudge()
        settle { invoices.dataForList.size == 12 }
        // Thirteen rows: the twelve invoices plus the footer row.
        assertEquals(13, list.adapter!!.itemCount)
        pause()
        assertFalse("page=3" in requestLog())

        shadowOf(home).clickMenuItem(R.id.invoiceTypeMenuItem)
        settle { ShadowDialog.getLatestDialog() is MaterialDialog }
        DrawerScreens.clickText(ShadowDialog.getLatestDialog().window!!.decorView, "Paid")
        // After choosing "Paid", the wait ends only when the list holds exactly the four paid
        // invoices.
        settle { numbers(invoices) == setOf("INV-0991", "INV-0992", "INV-0993", "INV-0970") }
        assertEquals(setOf("INV-0991", "INV-0992", "INV-0993", "INV-0970"), numbers(invoices))

        // The date filter keeps the status filter: paid and due from 30 days ago to tomorrow.
        shadowOf(home).clickMenuItem(R.id.invoiceCalenderMenuItem)
        val dates = ShadowDialog.getLatestDialog() as MaterialDialog
        val fields = dates.getCustomView().findViewById<ViewGroup>(R.id.searchByDateCustomLayout)
        pickDate(fields.getChildAt(0), LocalDate.now().minusDays(30))
        pickDate(fields.getChildAt(1), LocalDate.now().plusDays(1))
        dates.getCustomView().findViewById<Button>(R.id.submitButton).performClick()
        settle { numbers(invoices).size == 3 }
        // INV-0970 falls outside the dates while the status filter stays applied, leaving three.
        assertEquals(setOf("INV-0991", "INV-0992", "INV-0993"), numbers(invoices))

        home.addPdfViewer()
        shadowOf(Looper.getMainLooper()).idle()
        val row = DrawerScreens.row(list, 0)
        val number = row.findViewById<TextView>(R.id.invoiceNumber).text.toString()
        row.findViewById<View>(R.id.downloadImageView).performClick()
        val opened = ArrayList<Intent>()
        // views empties its queue on every call, so results are collected across polls instead of
        // being lost between them.
        settle { opened += views(home); opened.isNotEmpty() }
        // The expected name is the MD5 of the invoice's link, which is the name the adapter gives
        // the cached file.
        val name = md5("https://portal.example/invoices/$number.pdf") + ".pdf"
        assertEquals(Intent.ACTION_VIEW, opened[0].action)
        assertEquals("application/pdf", opened[0].type)
        assertEquals("com.valnovia.app4DaycareParentApp.fileprovider", opened[0].data!!.authority)
        assertEquals(name, opened[0].data!!.lastPathSegment)
        val pdf = File(UtilsClass(home).createMainFolders() + "/Files/" + name)
        // The first four characters show that a PDF was saved, not an error body.
        assertEquals("%PDF", pdf.readText().take(4))
    }

    @Test
    fun statusColours() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val statuses = listOf("Partially paid", "Open", "OPENED", "Paid", null)
        val adapter = InvoicesAdapter(ArrayList(statuses.map { InvoicesModels(1, "N", "", "", "", it, "") }), activity)
        // Each status gets a fresh holder, so no colour carries over from a previous bind.
        val colours = statuses.indices.map {
            val holder = adapter.onCreateViewHolder(FrameLayout(activity), 1) as InvoicesAdapter.InvoicesHolder
            adapter.onBindViewHolder(holder, it)
            // Status and total must share one colour in each row.
            assertEquals(holder.invoiceStatus.currentTextColor, holder.invoiceTotalAmount.currentTextColor)
            holder.invoiceStatus.currentTextColor
        }
        val orange = Color.parseColor("#f26c4f")
        val green = Color.parseColor("#00a651")
        // Every status other than "Paid" is orange, regardless of case, as "Open" and "OPENED"
        // show. A null status is green, like "Paid".
        assertEquals(listOf(orange, orange, orange, green, green), colours)
    }

    @Test
    fun pdfIsCachedByTheMd5OfItsLinkAndAFailedDownloadLeavesNoFile() {
        signIn()
        val home = Robolectric.buildActivity(HomeScreen::class.java).setup().get()
        home.addPdfViewer()
        val folder = File(UtilsClass(home).createMainFolders() + "/Files").apply { mkdir() }
        // A stored copy opens without a request (the server has no such invoice).
        val cached = "https://portal.example/invoices/CACHED.pdf"
        // The stored copy only needs the right name; its one-line content is never parsed.
        File(folder, md5(cached) + ".pdf").writeText("%PDF-1.4")
        tapDownload(home, cached)
        assertEquals(listOf(md5(cached) + ".pdf"), views(home).map { it.data!!.lastPathSegment })

        val missing = "https://portal.example/invoices/MISSING.pdf"
        tapDownload(home, missing)
        settle { ShadowDialog.getLatestDialog() != null }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // A failed download starts no viewer.
        assertEquals(0, views(home).size)
        // Else the next tap would open an empty "cached" file instead of downloading again.
        assertFalse(File(folder, md5(missing) + ".pdf").exists())

        // A notification's invoice (InvoicePdfDownloader) whose download fails: the error shows, no file is left.
        ShadowDialog.getLatestDialog().dismiss()
        val gone = "https://portal.example/invoices/GONE.pdf"
        // The downloader reads the link from attributes.link in the JSON object; both callbacks
        // are left empty.
        InvoicePdfDownloader(home, {}, {}, "NotificationFragment").invoke(JSONObject().put("attributes", JSONObject().put("link", gone)))
        settle { ShadowDialog.getLatestDialog().isShowing }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(File(folder, md5(gone) + ".pdf").exists())
    }

    private fun tapDownload(home: HomeScreen, link: String) {
        val adapter = InvoicesAdapter(arrayListOf(InvoicesModels(9, "N", "", "", "", "Paid", link)), home)
        val holder = adapter.onCreateViewHolder(FrameLayout(home), 1) as InvoicesAdapter.InvoicesHolder
        adapter.onBindViewHolder(holder, 0)
        // Clicking the download text starts the bound invoice's download through the adapter.
        holder.invoiceDownloadText.performClick()
    }

    /** The ACTION_VIEW intents started since the last call (HomeScreen also asks for permissions). */
    private fun views(home: HomeScreen) =
        generateSequence { shadowOf(home).nextStartedActivity }.filter { it.action == Intent.ACTION_VIEW }.toList()

    private fun numbers(f: InvoicesFragment) = f.dataForList.map { it.invoicesNumber }.toSet()

    /**
     * BigInteger with sign 1 keeps the digest positive, and %032x pads the result to 32 hex
     * digits, so leading zero bytes are kept.
     */
    private fun md5(s: String) = "%032x".format(BigInteger(1, MessageDigest.getInstance("MD5").digest(s.toByteArray())))
}
