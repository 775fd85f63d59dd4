/*
 * Wraps an inflated date-field layout with a floating label, a value row with a clear icon, and a
 * right icon. Tapping the label, icon, value or container opens a platform date picker. A picked
 * date is formatted as yyyy-MM-dd and passed through setValue, which shows the value row and
 * shrinks the label; the clear icon and resetField undo this. The shared now calendar seeds the
 * picker and receives each picked or given date. Callers add field to their layout and must not
 * call other methods after clearValues, since every view access then fails on a null reference.
 */
package Utils

import android.app.DatePickerDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.valnovia.app4DaycareParentApp.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * labelText must be non-null, because the init block asserts it when setting the floating label.
 * context is used both to inflate the layout and later to build the dialog.
 */
class DateTimeField constructor(context: Context?, labelText: String?, endIcon: Int = R.drawable.date_icon_header_filter) {
    private var dateSelectFieldView: View? = null
    private var selectedDate: Date? = null
    /**
     * Seeds the picker's initial day and holds the latest picked or given date; it starts at the
     * creation time.
     */
    private var now: java.util.Calendar? = null
    private var context: Context? = null
    private var labelText: String? = null
    private var isClearEnabled: Boolean = false
    init {
        this.context = context
        this.labelText = labelText
        this.dateSelectFieldView = LayoutInflater.from(context).inflate(R.layout.datetime_select_field, null)
        now = Calendar.getInstance()
        isClearEnabled= true
        setFloatingLabel(labelText!!)
        setRightIcon(endIcon)

        // Clearing empties the text and date, hides the value row and the clear icon, and restores
        // the 16sp label, the same steps as resetField.
        dateSelectFieldView!!.findViewById<ImageView>(com.valnovia.app4daycareparentapp.R.id.iv_clear).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                val label = dateSelectFieldView!!.findViewById<TextView>(com.valnovia.app4daycareparentapp.R.id.tv_dateValueLabel)
                label.text = ""
                selectedDate = null
                val layout = dateSelectFieldView!!.findViewById<ConstraintLayout>(com.valnovia.app4daycareparentapp.R.id.cl_valueContainer)
                layout.visibility = View.GONE
                if (isClearEnabled) {
                    val clear = dateSelectFieldView!!.findViewById<ImageView>(com.valnovia.app4daycareparentapp.R.id.iv_clear)
                    clear.visibility = View.GONE
                }
                val dateLabel = dateSelectFieldView!!.findViewById<TextView>(com.valnovia.app4daycareparentapp.R.id.tv_dateLabel)
                dateLabel.textSize = 16.0f
            }
        })

        // The label, right icon, value text and container all open the same picker.
        dateSelectFieldView!!.findViewById<TextView>(com.valnovia.app4daycareparentapp.R.id.tv_dateLabel).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                onClickListener()
            }
        })

        dateSelectFieldView!!.findViewById<ImageView>(com.valnovia.app4daycareparentapp.R.id.iv_rightImage).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                onClickListener()
            }
        })

        dateSelectFieldView!!.findViewById<TextView>(com.valnovia.app4daycareparentapp.R.id.tv_dateValueLabel).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                onClickListener()
            }
        })
        dateSelectFieldView!!.findViewById<ConstraintLayout>(com.valnovia.app4daycareparentapp.R.id.cl_dateSelectFieldView).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                onClickListener()
            }
        })
    }

    /**
     * Drops the view, date, calendar and context; afterwards field and every other method throw a
     * NullPointerException from their non-null assertions.
     */
    fun clearValues() {
        dateSelectFieldView = null
        selectedDate = null
        now = null
        this.context = null
        labelText = null
    }

    val field: View get() {
        return dateSelectFieldView!!
    }

    fun setFloatingLabel(text: String) {
        val label = dateSelectFieldView!!.findViewById<TextView>(com.valnovia.app4daycareparentapp.R.id.tv_dateLabel)
        label.text = text
    }

    fun setRightIcon(resID: Int) {
        dateSelectFieldView!!.findViewById<ImageView>(com.valnovia.app4daycareparentapp.R.id.iv_rightImage).setImageResource(resID)
    }

    /**
     * Returns the shown text, not the Date, so it is empty after a reset and otherwise whatever
     * string was last passed to setValue.
     */
    fun getValue() : String {
        val label = dateSelectFieldView!!.findViewById<TextView>(com.valnovia.app4daycareparentapp.R.id.tv_dateValueLabel)
        return label.text.toString()
    }

    /**
     * newValue is only displayed; date, when given, becomes the selected date and the picker's
     * next start. With a null date, now keeps its previous value, so the picker reopens at the
     * last picked day even though getSelectedDate returns null.
     */
    fun setValue(newValue: String, date: Date? = null, value: String = "") {
        val label = dateSelectFieldView!!.findViewById<TextView>(com.valnovia.app4daycareparentapp.R.id.tv_dateValueLabel)
        label.text = newValue
        selectedDate = date
        // Copying a given date into now makes the picker reopen on the shown date.
        selectedDate?.let { now!!.time = it }
        val layout = dateSelectFieldView!!.findViewById<ConstraintLayout>(com.valnovia.app4daycareparentapp.R.id.cl_valueContainer)
        layout.visibility = View.VISIBLE
        if (isClearEnabled) {
            val clear = dateSelectFieldView!!.findViewById<ImageView>(com.valnovia.app4daycareparentapp.R.id.iv_clear)
            clear.visibility = View.VISIBLE
        }
        val dateLabel = dateSelectFieldView!!.findViewById<TextView>(com.valnovia.app4daycareparentapp.R.id.tv_dateLabel)
        // 13sp lets the label sit above the shown value, versus 16sp when the field is empty.
        dateLabel.textSize = 13.0f
    }

    fun getSelectedDate() : Date? {
        return selectedDate
    }

    fun resetField() {
        val label = dateSelectFieldView!!.findViewById<TextView>(com.valnovia.app4daycareparentapp.R.id.tv_dateValueLabel)
        label.text = ""
        selectedDate = null
        val layout = dateSelectFieldView!!.findViewById<ConstraintLayout>(com.valnovia.app4daycareparentapp.R.id.cl_valueContainer)
        layout.visibility = View.GONE
        if (isClearEnabled) {
            val clear = dateSelectFieldView!!.findViewById<ImageView>(com.valnovia.app4daycareparentapp.R.id.iv_clear)
            clear.visibility = View.GONE
        }
        val dateLabel = dateSelectFieldView!!.findViewById<TextView>(com.valnovia.app4daycareparentapp.R.id.tv_dateLabel)
        dateLabel.textSize = 16.0f
    }

    // Opens a date picker starting at the current value and stores the picked date
    private fun onClickListener(){
        val listener = DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
            val dateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            dateFormatter.timeZone = TimeZone.getDefault()
            // Both DatePickerDialog and Calendar.set use zero-based months, so month 0 needs no
            // shift and formats as 01, and day 5 becomes 05. Hour and minute are not touched, so
            // the stored Date keeps the time of day already in now.
            now!!.set(year, month, dayOfMonth)
            setValue(dateFormatter.format(now!!.time), now!!.time)
        }

        // The dialog opens on now's year, month and day and needs a non-null context, so it fails
        // after clearValues.
        val datePickerDialog = DatePickerDialog(context!!, listener, now!!.get(Calendar.YEAR), now!!.get(Calendar.MONTH),
            now!!.get(Calendar.DAY_OF_MONTH))

        datePickerDialog.show()
    }
}
