// Stand-in for com.events.calendar's EventsCalendar (the library is not served here).
package com.events.calendar.views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * One month as a grid of days from the week start day, with a dot under each day that has an
 * event. The arrows move a month back or forward within the month range and report the new
 * month's first day to onMonthChanged; a tapped day is selected and reported to onDaySelected.
 */
class EventsCalendar(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /** The only selection mode: one day at a time. */
    val SINGLE_SELECTION = 1

    interface Callback {
        fun onDaySelected(selectedDate: Calendar?)
        fun onDayLongPressed(selectedDate: Calendar?)
        fun onMonthChanged(monthStartDate: Calendar?)
    }

    private var mCallback: Callback? = null
    private var minMonth: Calendar? = null
    private var maxMonth: Calendar? = null
    private var weekStart = Calendar.getInstance().firstDayOfWeek
    private var shownMonth = monthStart(Calendar.getInstance())
    private var selectedKey = key(Calendar.getInstance())
    private val eventKeys = HashSet<Int>()
    private val dots = HashMap<Int, View>()
    private val title = TextView(context)
    private val grid = LinearLayout(context)
    private val density = resources.displayMetrics.density

    init {
        orientation = LinearLayout.VERTICAL
        val header = LinearLayout(context)
        header.gravity = Gravity.CENTER_VERTICAL
        header.addView(arrow("\u2039", -1))
        title.gravity = Gravity.CENTER
        title.textSize = 18f
        header.addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        header.addView(arrow("\u203A", 1))
        addView(header)
        grid.orientation = LinearLayout.VERTICAL
        addView(grid)
        render()
    }

    /**
     * The mode is ignored and one day is always selected, unlike the library, which also offers
     * range and multiple selection.
     */
    fun setSelectionMode(mode: Int): EventsCalendar = this

    fun setMonthRange(minMonth: Calendar, maxMonth: Calendar): EventsCalendar {
        this.minMonth = monthStart(minMonth)
        this.maxMonth = monthStart(maxMonth)
        return this
    }

    fun setWeekStartDay(weekStartDay: Int, doReset: Boolean): EventsCalendar {
        weekStart = weekStartDay
        return this
    }

    fun setCallback(callback: Callback): EventsCalendar {
        mCallback = callback
        return this
    }

    /** Shows the current month (kept within the range) with the settings made so far. */
    fun build() {
        val min = minMonth
        val max = maxMonth
        if (min != null && shownMonth.before(min)) shownMonth = min.clone() as Calendar
        if (max != null && shownMonth.after(max)) shownMonth = max.clone() as Calendar
        render()
    }

    fun addEvent(date: Calendar) {
        eventKeys.add(key(date))
        dots[key(date)]?.visibility = View.VISIBLE
    }

    private fun moveMonth(delta: Int) {
        val next = shownMonth.clone() as Calendar
        next.add(Calendar.MONTH, delta)
        if (minMonth?.let { next.before(it) } == true || maxMonth?.let { next.after(it) } == true) return
        shownMonth = next
        render()
        mCallback?.onMonthChanged(shownMonth.clone() as Calendar)
    }

    private fun render() {
        title.text = SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(shownMonth.time)
        grid.removeAllViews()
        dots.clear()
        val names = DateFormatSymbols.getInstance().shortWeekdays
        val weekdays = LinearLayout(context)
        for (i in 0 until 7) weekdays.addView(label(names[(weekStart - 1 + i) % 7 + 1], Color.GRAY), cellParams())
        grid.addView(weekdays)
        val day = shownMonth.clone() as Calendar
        day.add(Calendar.DAY_OF_MONTH, -((day[Calendar.DAY_OF_WEEK] - weekStart + 7) % 7))
        for (week in 0 until 6) {
            val row = LinearLayout(context)
            for (i in 0 until 7) {
                row.addView(if (day[Calendar.MONTH] == shownMonth[Calendar.MONTH]) dayCell(day.clone() as Calendar) else Space(context), cellParams())
                day.add(Calendar.DAY_OF_MONTH, 1)
            }
            grid.addView(row)
        }
    }

    private fun dayCell(date: Calendar): View {
        val dateKey = key(date)
        val number = label(date[Calendar.DAY_OF_MONTH].toString(), if (dateKey == selectedKey) Color.WHITE else Color.BLACK)
        if (dateKey == selectedKey) number.background = circle(0xFF309AB5.toInt())
        val dot = View(context)
        dot.background = circle(Color.RED)
        dot.visibility = if (dateKey in eventKeys) View.VISIBLE else View.INVISIBLE
        dots[dateKey] = dot
        val cell = LinearLayout(context)
        cell.orientation = LinearLayout.VERTICAL
        cell.gravity = Gravity.CENTER_HORIZONTAL
        cell.addView(number, LinearLayout.LayoutParams(dp(36), dp(36)))
        cell.addView(dot, LinearLayout.LayoutParams(dp(6), dp(6)))
        cell.setOnClickListener {
            selectedKey = dateKey
            render()
            mCallback?.onDaySelected(date)
        }
        cell.setOnLongClickListener {
            mCallback?.onDayLongPressed(date)
            true
        }
        return cell
    }

    private fun arrow(text: String, delta: Int) = label(text, Color.BLACK).apply {
        textSize = 24f
        setPadding(dp(16), dp(8), dp(16), dp(8))
        setOnClickListener { moveMonth(delta) }
    }

    private fun label(text: String, color: Int) = TextView(context).apply {
        this.text = text
        setTextColor(color)
        gravity = Gravity.CENTER
    }

    private fun circle(color: Int) = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
    }

    private fun cellParams() = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)

    private fun dp(value: Int) = (value * density).toInt()

    private fun monthStart(date: Calendar) = (date.clone() as Calendar).apply {
        set(Calendar.DAY_OF_MONTH, 1)
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    private fun key(date: Calendar) = date[Calendar.YEAR] * 10000 + date[Calendar.MONTH] * 100 + date[Calendar.DAY_OF_MONTH]
}
