/*
 * Shows a month calendar of daycare events and a list of the events on the chosen day. getEvents
 * asks the events API for one month's events using the user token from the application object. It
 * keeps the reply's "data" object, keyed by "YYYY-MM-DD" strings, in eventsData. It then rebuilds
 * the calendar, marks each dated key with a dot, and fills the list for a matching day. Day taps
 * re-read eventsData through setCalendarViews, and month changes trigger a new fetch only after
 * the first load has finished.
 */
package com.valnovia.app4daycareparentapp

import Utils.UtilsClass
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import com.events.calendar.views.EventsCalendar
import com.github.kittinunf.fuel.core.Response
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import com.wang.avi.AVLoadingIndicatorView
import java.util.Calendar
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registers itself as the calendar's callback, so calendar taps and month swipes come back to the
 * overrides below.
 */
class EventsFragments : Fragment(), EventsCalendar.Callback {
    private var viewFragment: View? = null
    /**
     * Guards onViewCreated so the setup and first fetch run only once while the cached view is
     * reused.
     */
    private var viewCreated: Boolean? = false
    lateinit private var globalVariableClass: GlobalVariableClass;
    /**
     * Holds the month's events as arrays under date keys; each getEvents call replaces it, and
     * every day lookup reads it.
     */
    var eventsData: JSONObject? = JSONObject()
    /**
     * Starts false so month swipes are ignored until a load completes; success, exception and
     * failure paths all set it true.
     */
    var isFinishLoadingMonthsEvents: Boolean? = false


    /**
     * Calendar months are 0-based, so the month is raised by one to match the 1-based date keys,
     * e.g. MONTH 2 becomes 3 and then "03".
     */
    override fun onDaySelected(selectedDate: Calendar?) {
        //call setCalendarViews with current pressed date
        setCalendarViews(
            selectedDate!![Calendar.YEAR],
            selectedDate[Calendar.MONTH] + 1,
            selectedDate[Calendar.DAY_OF_MONTH]
        )
    }

    override fun onDayLongPressed(selectedDate: Calendar?) {

    }

    override fun onMonthChanged(monthStartDate: Calendar?) {
        if (isFinishLoadingMonthsEvents!!)
            // Passes the 0-based month unchanged; getEvents adds one when it builds the request.
            getEvents(monthStartDate!![Calendar.MONTH], monthStartDate[Calendar.YEAR])
    }

    /**
     * Releases the cached view and state; callbacks that run later see a null view and skip their
     * UI work.
     */
    override fun onDestroy() {
        super.onDestroy()
        viewFragment =null
        viewCreated =null
        eventsData =null
        isFinishLoadingMonthsEvents =null
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Inflates once and returns the same view on later calls, so returning from another screen
        // keeps the calendar and list as they were.
        if (viewFragment == null){
            viewFragment = inflater.inflate(R.layout.event_fragment, container, false)
            return viewFragment ;
        }else{
            return viewFragment;
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        if (!viewCreated!!){
            viewCreated = true;
            super.onViewCreated(view, savedInstanceState)
            setHasOptionsMenu(true)
            // The application object supplies userToken for requests and dayCareCode for image
            // paths; it must be set before getEvents runs.
            globalVariableClass = activity?.getApplication() as GlobalVariableClass;
            getEvents()
        }

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.toolbar_menu_header_event, menu)
        // Only inflates the menu; the refresh item's taps are handled in onOptionsItemSelected.
        return super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem) : Boolean{

        when (item.itemId) {
            R.id.refreshEvents -> {
                refreshEvents()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun refreshEvents(){


        getEvents()
    }

    /**
     * Defaults to the current month and year in Calendar's 0-based month form.
     */
    private fun getEvents(month: Int = Calendar.getInstance().get(Calendar.MONTH),year: Int=Calendar.getInstance().get(Calendar.YEAR) ){

        //set loading indicator show
        viewFragment!!.findViewById<AVLoadingIndicatorView>(R.id.pb_eventsIndicator)?.visibility= View.VISIBLE

        var uc = UtilsClass()
        // Sends the token in a map and adds one to the month for the query, e.g. MONTH 0 gives
        // month=1.
        uc.doPromise(activity!!, mapOf<String, String>("token" to globalVariableClass.userToken), "EventsFragments", "https://app.parentportal.example/api/events?month=${(month+1)}&year=${year}" )
            .success { result: Any ->

                try{

                    // optJSONObject yields null when "data" is absent or not an object, which
                    // leaves iter null below.
                    eventsData = (result as JSONObject).optJSONObject("data")

                    var iter = eventsData?.keys()

                    // All view changes are posted to the UI thread, and go to the cached view, which
                    // stays while this screen is on the back stack; once it is destroyed, nothing.
                    activity?.runOnUiThread {
                        if (viewFragment == null) return@runOnUiThread
                        //setup events calendar with red dot control instructions and so...
                        val minDate: Calendar = Calendar.getInstance()
                        // The calendar accepts months from ten years back to twenty years ahead of
                        // today.
                        minDate.add(Calendar.YEAR, -10)
                        val maxDate: Calendar = Calendar.getInstance()
                        maxDate.add(Calendar.YEAR, 20)

                        // Rebuilds the calendar on each load, which resets its selection mode,
                        // range, Monday week start and callback.
                        viewFragment!!.findViewById<EventsCalendar>(R.id.eventsCalendar).setSelectionMode(viewFragment!!.findViewById<EventsCalendar>(R.id.eventsCalendar).SINGLE_SELECTION)
                            .setMonthRange(minDate, maxDate)
                            .setWeekStartDay(Calendar.MONDAY, false)
                            .setCallback(this)
                            .build()

                        if (iter == null){
                            // With eventsData null, this call finds no array, so it only empties
                            // the event list.
                            setCalendarViews(1, 2, 5);
                        }else{

                            iter?.forEach<String>{
                                // Each key is split on "-" into year, 1-based month and day, and
                                // each part is parsed as an Int.
                                val dateParts = it.split("-");
                                setCalendarEventsRedDots(dateParts[0].toInt(), dateParts[1].toInt(),dateParts[2].toInt())
                                // Fills the list for a key whose day number equals today's day of
                                // the month, whatever its month.
                                if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == dateParts[2].toInt()){
                                    setCalendarViews(dateParts[0].toInt(), dateParts[1].toInt(),dateParts[2].toInt())
                                }
                            }


                        }

                        //set loading indicator hide
                        viewFragment!!.findViewById<AVLoadingIndicatorView>(R.id.pb_eventsIndicator)?.visibility= View.GONE

                        // Set only after drawing, so month swipes made during the load do not
                        // start another request.
                        isFinishLoadingMonthsEvents = true;

                    }


                }catch (e: Exception){

                    activity?.runOnUiThread {
                        //set loading indicator hide
                        viewFragment?.findViewById<AVLoadingIndicatorView>(R.id.pb_eventsIndicator)?.visibility= View.GONE

                    }
                    // Records the exception through UtilsClass; the loading indicator was hidden
                    // just above.
                    UtilsClass.writeLogs(activity, "", "EventsFragments", null, false, null, e)

                    isFinishLoadingMonthsEvents = true;
                }


            }.fail { response: Response ->
                activity?.runOnUiThread{
                    //set loading indicator hide

                    viewFragment?.findViewById<AVLoadingIndicatorView>(R.id.pb_eventsIndicator)?.visibility= View.GONE

                    doAsync {
                        // Shows the error dialog for the failed response from a background block.
                        UtilsClass.showErrorDialog(response, activity as AppCompatActivity)
                    }

                }

                isFinishLoadingMonthsEvents = true;
            }
    }

    /**
     * Expects a 1-based month and always empties the event list first, so days without events show
     * an empty list.
     */
    fun setCalendarViews(year: Int, month: Int,day: Int )
    {
        //clear all current views
        viewFragment!!.findViewById<LinearLayout>(R.id.eventsContainer).removeAllViews()
        var m= month.toString()
         // Pads single digits to match the key format, e.g. month 3 and day 5 become "03" and
         // "05".
         m =  if(month < 10 ) "0" + m else m

        var d= day.toString()
        d =  if(day < 10 ) "0" + d else d


        var data: JSONArray? = eventsData?.optJSONArray(year.toString()+"-"+m+"-"+d)
        // check if we have events for the current day then create views
        if (data!= null && data?.length()!= 0){
            // The range runs from index 0 to length minus one, adding one view for each event
            // object.
            for (i in 0..data.length() -1){

                var item = data.getJSONObject(i)
                val layoutInflaterForCalendarEvents = LayoutInflater.from(activity!!)
                val eventViewContainer = layoutInflaterForCalendarEvents.inflate(R.layout.events_calendar_container_layout,null, false)



                val eventTimeTextView = eventViewContainer!!.findViewById<TextView>(R.id.eventTime)
                // Missing fields fall back to empty text, e.g. "date at time".
                eventTimeTextView.text = item.optString("date","")+" at "+ item.optString("time","")
                val eventTitleTextView = eventViewContainer.findViewById<TextView>(R.id.eventTitle)
                eventTitleTextView.text = item.optString("title","")

                eventViewContainer.onClick {
                    val controller =  activity?.findNavController(R.id.fl_mainFragmentView)
                    // Passes the event's image, title, content and id to the details screen as
                    // strings.
                    controller?.navigate(R.id.nav_to_event_details_fragment,
                        bundleOf("eventImage" to item.optString("image","")
                            , "eventTitle" to item.optString("title","")
                            ,"eventDescription" to item.optString("content","")
                            ,"eventId" to item.optString("id", "")
                            ));
                }



                //add image
                Picasso.get()?.load("https://app.parentportal.example/uploads/"+globalVariableClass.dayCareCode+"/large/"+ item.optString("image",""))
                    ?.fit()
                    ?.centerInside()
                    ?.placeholder(R.drawable.loading_remote_images)
                    ?.error(R.mipmap.ic_launcher)
                    ?.into(eventViewContainer.findViewById<RoundedImageView>(R.id.eventPhoto))

                viewFragment!!.findViewById<LinearLayout>(R.id.eventsContainer).addView(eventViewContainer)

            }
        }

    }

    fun setCalendarEventsRedDots(year: Int, month: Int,day: Int ){
        val eventDate: Calendar = Calendar.getInstance()
        // Calls Calendar.set(year, month, day) with the month lowered by one, since the keys use
        // 1-based months.
        eventDate[year, month - 1] = day
        var calendar= viewFragment!!.findViewById<EventsCalendar>(R.id.eventsCalendar)
        // Each call adds one dot date to the calendar that getEvents has just built.
        calendar.addEvent(eventDate)

    }

}
