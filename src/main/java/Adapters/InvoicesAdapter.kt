/*
 * A RecyclerView adapter that lists invoices followed by one footer row and opens or downloads
 * each invoice's PDF when a row is tapped. getItemViewType marks the position equal to the list
 * size as the footer (type 0), and onCreateViewHolder and onBindViewHolder choose the holder from
 * that type. A tap names the PDF by the md5 of its link inside a Files folder. If that file exists
 * it goes straight to the file provider; otherwise Fuel downloads it to a temp file, shows
 * progress, writes the bytes to the named file and opens it. One isDownloadStarted flag is shared
 * by every row, so the adapter runs at most one download at a time.
 */
package Adapters

import Models.InvoicesModels
import Utils.UtilsClass
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.numberprogressbar.NumberProgressBar
import com.github.kittinunf.fuel.Fuel
import com.valnovia.app4DaycareParentApp.R
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

class InvoicesAdapter(
    private var invoicesItem: ArrayList<InvoicesModels>?,
    private var context: FragmentActivity?,
    isLastPage: Boolean = false
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Starts as the opposite of isLastPage, so a list already known to be complete hides the
     * footer: isLastPage true gives false, and the footer is bound as GONE.
     */
    private var showLoader: Boolean? = !isLastPage
    /**
     * Shared by all rows, not kept per invoice, so a tap on any row is ignored while another row's
     * download is running.
     */
    private var isDownloadStarted: Boolean? = false
    /**
     * Set by setFileFolderPath before every download and read again inside the response callback
     * to rebuild the target path.
     */
    private var fileFolder: File? = null

    /**
     * Each view is looked up once when the holder is created; the !! means the inflated layout
     * must contain every one of these ids, or creation throws.
     */
    class InvoicesHolder(view: View) : RecyclerView.ViewHolder(view) {

        val mainView: ConstraintLayout = view.findViewById<ConstraintLayout>(R.id.invoicesMainView)!!
        val invoiceNumber: TextView = view.findViewById<TextView>(R.id.invoiceNumber)!!
        var invoiceDueDate: TextView = view.findViewById<TextView>(R.id.invoiceDueDate)!!
        val invoicePaidAmount: TextView = view.findViewById<TextView>(R.id.invoicePaidAmount)!!
        val invoiceTotalAmount: TextView = view.findViewById<TextView>(R.id.invoiceTotalAmount)!!
        val invoiceStatus: TextView = view.findViewById<TextView>(R.id.invoiceStatus)!!
        val invoiceDownloadImage: ImageView = view.findViewById<ImageView>(R.id.downloadImageView)!!
        val invoiceDownloadText: TextView = view.findViewById<TextView>(R.id.invoicesDownloadText)!!
        val progress: NumberProgressBar = view.findViewById<NumberProgressBar>(R.id.progress)!!


    }

    /**
     * Holder for the single last row, whose only job is to show or hide the load-more view.
     */
    class FooterView(view: View) : RecyclerView.ViewHolder(view) {
        val footerMainView: ConstraintLayout = view.findViewById<ConstraintLayout>(R.id.cl_loadMoreView)!!

    }

    /**
     * Type 1 builds an invoice row; any other type, including the 0 that getItemViewType gives the
     * footer, builds the footer.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return when (viewType) {

            1 -> {
                InvoicesHolder(
                    LayoutInflater.from(context).inflate(
                        R.layout.invoices_list_layout,
                        parent,
                        false
                    )
                )
            }
            else -> {
                FooterView(
                    LayoutInflater.from(context)
                        .inflate(R.layout.load_more_view, parent, false)
                )
            }
        }
    }

    override fun getItemCount(): Int {
        // One extra row for the footer, so 5 invoices give 6 rows (positions 0 to 4 are invoices,
        // 5 is the footer) and an empty list still shows the footer.
        return this.invoicesItem!!.size + 1

    }

    override fun getItemViewType(position: Int): Int {
        // Only the position one past the last invoice is the footer.
        return if (position == this.invoicesItem!!.size) 0 else 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when (holder) {
            is InvoicesHolder -> {
                holder.invoiceNumber.text = this.invoicesItem!![position].invoicesNumber

                holder.invoiceDueDate.text = this.invoicesItem!![position].invoicesDueDate

                holder.invoicePaidAmount.text = this.invoicesItem!![position].invoicesPaidAmount

                holder.invoiceTotalAmount.text = this.invoicesItem!![position].invoicesTotalAmount

                holder.invoiceStatus.text = this.invoicesItem!![position].invoicesStatus

                // The status is compared in lowercase, so "Partially Paid" matches and is coloured
                // orange-red; a null status or any other text, such as "paid", takes the green
                // branch.
                when (this.invoicesItem!![position].invoicesStatus?.lowercase()) {
                    "opened", "open", "partially paid" -> {
                        holder.invoiceStatus.setTextColor(Color.parseColor("#f26c4f"))
                        holder.invoiceTotalAmount.setTextColor(Color.parseColor("#f26c4f"))

                    }
                    else -> {
                        holder.invoiceStatus.setTextColor(Color.parseColor("#00a651"))
                        holder.invoiceTotalAmount.setTextColor(Color.parseColor("#00a651"))


                    }
                }
                // All three click targets call the same download with the position captured when
                // this row was bound.
                holder.invoiceDownloadImage.setOnClickListener {
                    downloadInvoice(
                        this.invoicesItem!![position].invoiceDownloadLinks,
                        holder.progress
                    )
                }

                holder.invoiceDownloadText.setOnClickListener {
                    downloadInvoice(
                        this.invoicesItem!![position].invoiceDownloadLinks,
                        holder.progress
                    )
                }


                holder.mainView.setOnClickListener{
                    downloadInvoice(this.invoicesItem!![position].invoiceDownloadLinks,holder.progress)


                }
            }
            is FooterView -> {
                // The flag is read only while binding, so a change made through showLoading shows
                // once the footer is bound again.
                if (showLoader!!) {
                    holder.footerMainView.visibility = View.VISIBLE
                } else {
                    holder.footerMainView.visibility = View.GONE
                }
            }
        }

    }

    private fun clearValues() {
        invoicesItem?.clear()
        invoicesItem = null
        context = null
        showLoader = null
    }

    /**
     * Calling it with no argument hides the footer the next time it is bound.
     */
    fun showLoading(status: Boolean = false) {
        this.showLoader = status
    }

    private fun downloadInvoice(invoiceDownloadLinks: String?, progress: NumberProgressBar) {

        // The folder must exist before the target path is built, because the same folder receives
        // the downloaded file.
        setFileFolderPath()

        // Hashing the link gives the same file name for the same link, so a second tap opens the
        // saved copy instead of downloading again.
        val destPath =
            "${fileFolder!!.absolutePath}/${UtilsClass(context).md5(invoiceDownloadLinks!!)}.pdf"

        val file = File(destPath)

        if (file.exists()) {
            UtilsClass.handleFileProvider(context!!, file.absolutePath, "application/pdf")
        } else {
            // This flag is set when the download starts and cleared on the response, so taps
            // during a running download start nothing new.
            if (!isDownloadStarted!!) {
                isDownloadStarted = true
                var tempFile: File? = null
                // Fuel first writes to the temp file from fileDestination; the response handler
                // below then writes the bytes to the named PDF.
                Fuel.download(invoiceDownloadLinks)
                    .fileDestination { _, _ ->
                        //create an empty temp file
                        File.createTempFile("temp", ".tmp").also { tempFile = it }

                    }
                    .progress { readBytes, totalBytes ->
                        (context as AppCompatActivity).runOnUiThread {
                            // Progress arrives off the UI thread, so view changes go through
                            // runOnUiThread.
                            progress.visibility = View.VISIBLE
                            // The bar shows the percentage of the file read so far.
                            progress.progress = (readBytes.toFloat() * 100 / totalBytes).toInt()
                        }

                    }
                    .response { _, _, result ->
                        isDownloadStarted = false
                        // The bytes are in result now, so the temp file is no longer needed.
                        tempFile?.delete()
                        progress.visibility = View.GONE
                        try {

                            // The same md5 path as destPath, so the next tap on this invoice finds
                            // the file and skips the download.
                            val path =
                                "${fileFolder!!.absolutePath}/${UtilsClass(context).md5(invoiceDownloadLinks)}.pdf"
                            val file = File(
                                path
                            )
                            // A failed request has no data, so this throws and control goes to the
                            // catch block before the file is created.
                            val data = result.component1()!!
                            // The stream is closed before the file provider gets the path, so the
                            // whole PDF is on disk when it is opened.
                            val output = FileOutputStream(file)
                            val outputStream = BufferedOutputStream(output)
                            outputStream.write(data)
                            outputStream.flush()
                            outputStream.close()
                            UtilsClass.handleFileProvider(context!!, file.absolutePath, "application/pdf")

                        } catch (e: Exception) {
                            // The error is shown on the UI thread with the link and the request's
                            // error text.
                            context!!.runOnUiThread {
                                // on a failed download there is no data, so the error is shown instead
                                UtilsClass(context).showError(
                                    invoiceDownloadLinks,
                                    (result.component1() ?: result.component2()).toString()
                                )
                            }
                        }
                    }
            }
        }
    }

    /**
     * createMainFolders supplies the base path; mkdir creates only the last level, so it relies on
     * that base already existing.
     */
    private fun setFileFolderPath() {
        val mainFolderPath = UtilsClass(context).createMainFolders()
        fileFolder = File("$mainFolderPath/Files")
        if (!fileFolder!!.exists())
            fileFolder!!.mkdir()
    }

    /**
     * The id is just the position, so an item's id changes whenever items before it are added or
     * removed.
     */
    override fun getItemId(position: Int) = position.toLong()

}
